// Stand-in for the TV that the app pairs with, which can't be had here: the TV side of the app's
// line protocol over TCP on 127.0.0.1. It answers device_name: with a random pairing code (and
// prints it, as a TV shows it), send_app_list with its own apps (the data file given: label, package
// name and icon image a line, tab-separated), and prints each app or link it is told to open.
package standin;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TvStandIn implements Closeable {
    /** One installed app, as the protocol's JSON names its fields. */
    static final class App {
        String name;
        String packageName;
        byte[] icon;
    }

    private final ServerSocket server;
    private final Path appsFile;
    private final String name;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<PrintStream> phones = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** What the TV has shown, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    public volatile String pairingCode;

    /** Listens on 127.0.0.1 at port, or at any free port for 0. */
    public TvStandIn(int port, Path appsFile, String name) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.appsFile = appsFile;
        this.name = name;
        Thread acceptor = new Thread(this::accept, "tv-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        show("listening on 127.0.0.1:" + port());
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket phone = server.accept();
                sockets.add(phone);
                Thread reader = new Thread(() -> serve(phone), "tv-stand-in-phone");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket phone) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
             PrintStream out = new PrintStream(phone.getOutputStream(), true, StandardCharsets.UTF_8)) {
            phones.add(out);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("device_name:")) {
                    pairingCode = String.format("%04d", random.nextInt(10_000));
                    show("pairing code for " + line.substring("device_name:".length()) + ": " + pairingCode);
                    out.println("otp:" + pairingCode + "|device_name:" + name);
                } else if (line.equals("send_app_list")) {
                    List<App> apps = apps();
                    show("sending " + apps.size() + " apps");
                    out.println("app_list:" + gson.toJson(apps));
                } else if (line.startsWith("open_app:")) {
                    String packageName = line.substring("open_app:".length());
                    App app = find(packageName);
                    show(app == null ? "no app " + packageName + " is installed" : "launching " + app.name + " (" + packageName + ")");
                } else if (line.startsWith("open_url:")) {
                    show("opening " + line.substring("open_url:".length()));
                } else {
                    show("unknown message: " + line);
                }
            }
        } catch (IOException closed) {
            // the phone went away
        }
    }

    /** Sends the app's icon anew to every phone, as an app_icon: line. */
    public void sendIcon(String packageName) throws IOException {
        String json = gson.toJson(find(packageName));
        for (PrintStream phone : phones) {
            phone.println("app_icon:" + json);
        }
    }

    private App find(String packageName) throws IOException {
        for (App app : apps()) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /** Read anew each time, so a changed file is a changed TV. */
    private List<App> apps() throws IOException {
        List<App> apps = new ArrayList<>();
        for (String line : Files.readAllLines(appsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length < 3) {
                continue;
            }
            App app = new App();
            app.name = fields[0];
            app.packageName = fields[1];
            app.icon = Files.readAllBytes(appsFile.resolveSibling(fields[2]));
            apps.add(app);
        }
        return apps;
    }

    private void show(String text) {
        shown.add(text);
        System.out.println("TV stand-in: " + text);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }
}

// Stand-in for the game's files host, files.game-host.example: it serves the files of one folder over HTTPS
// on this machine's port 443 (GET with the file, HEAD with its Content-Length, 404 for a missing file). The
// JVM's hosts file and trust store, given in the build, point the app's own URLs here; the key pair is the
// build's, in the trust store's file.
package gamehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FilesHost {
    /** A test's own setting: the Content-Length sent for a file by name instead of its size; none if below 0. */
    public static final Map<String, Long> lengths = new ConcurrentHashMap<>();
    private static ServerSocket server;
    private static volatile File folder;

    /** Serves the folder from now on, starting the host if it is not running. */
    public static synchronized void serve(File folder) throws Exception {
        FilesHost.folder = folder;
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket socket = context.getServerSocketFactory().createServerSocket(443);
        server = socket;
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> answer(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops the host: connections to it fail until it serves again. */
    public static synchronized void stop() throws IOException {
        server.close();
        server = null;
    }

    private static void answer(Socket client) {
        try (client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.UTF_8));
            // "GET /Game Mobile.apk HTTP/1.1": the JVM sends a space in the path raw, Android as %20
            String request = reader.readLine();
            while (!reader.readLine().isEmpty()) {
                // headers
            }
            String name = URLDecoder.decode(request.substring(request.indexOf('/') + 1,
                    request.lastIndexOf(" HTTP/")), StandardCharsets.UTF_8);
            File file = new File(folder, name);
            OutputStream out = client.getOutputStream();
            if (!file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            long length = lengths.getOrDefault(name, file.length());
            out.write(("HTTP/1.1 200 OK\r\n" + (length < 0 ? "" : "Content-Length: " + length + "\r\n")
                    + "Connection: close\r\n\r\n").getBytes());
            if (request.startsWith("GET ")) {
                Files.copy(file.toPath(), out);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

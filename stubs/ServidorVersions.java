/*
 * Stand-in for the versions server (https://apps.example/versions/<app>/versio.json), which can't
 * be reached here: a static file host that serves the files of a folder and answers 404 to the
 * rest. Run: java stubs/ServidorVersions.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ServidorVersions {

    private ServidorVersions() {}

    /** Serves the folder on the loopback address; port 0 takes a free one. */
    public static HttpServer engega(int port, Path carpeta) throws IOException {
        Path arrel = carpeta.toAbsolutePath().normalize();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            Path f = arrel.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            byte[] b = f.startsWith(arrel) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        engega(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}

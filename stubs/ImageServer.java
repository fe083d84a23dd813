/*
 * Stand-in for the messenger's image server, which is not rebuilt: it serves the image files of
 * one folder over HTTP on localhost, the path of the request being the file's key. Example:
 * GET /avatars/ann7 answers the file <folder>/avatars/ann7, and a missing file answers 404.
 *
 * Start it beside the program with: java stubs/ImageServer.java 8089 <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer {
    public static void main(String[] args) throws Exception {
        final File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
                Integer.parseInt(args[0])), 0);

        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange, new File(folder, exchange.getRequestURI().getPath().substring(1)));
            }
        });
        server.start();
        System.out.println("image server on http://localhost:" + args[0] + "/ serving " + folder);
    }

    private static void serve(HttpExchange exchange, File file) throws IOException {

        if (file.isFile()) {
            byte[] image = Files.readAllBytes(file.toPath());

            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);

            OutputStream out = exchange.getResponseBody();

            out.write(image);
            out.close();
        } else {
            exchange.sendResponseHeaders(404, -1);
        }

        exchange.close();
    }
}

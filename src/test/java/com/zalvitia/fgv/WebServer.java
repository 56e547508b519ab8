/*
 * Runs a JDK HttpServer, or an HttpsServer, on a free loopback port from construction on, for a
 * test to script and inspect. Handlers registered through on() first log each request's method,
 * URI, Range and Connection headers to the shared requests list, then run, and the exchange is
 * always closed. tls() builds its TLS context once per JVM from a self-signed keystore made by
 * keytool. proxy() opens a second port that tunnels CONNECT to a TLS server and forwards other
 * requests here. close() stops the server and the proxy port.
 */
package com.zalvitia.fgv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A test's own HTTP (or HTTPS) server on 127.0.0.1 that records the requests it answers. */
class WebServer implements AutoCloseable {
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /**
     * Cached for the whole JVM and shared by every tls() server; tlsContext is synchronized so it
     * is built once.
     */
    private static SSLContext context;
    final HttpServer server;
    /**
     * Synchronized because handler threads and proxy relay threads add to it concurrently.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until proxy() runs, which is why close() checks it.
     */
    private ServerSocket front;

    WebServer() throws IOException {
        // Port 0 lets the OS choose a free port; port() reports the one it chose.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    private WebServer(HttpServer server) {
        this.server = server;
        server.start();
    }

    /** An HTTPS server, whose certificate (for 127.0.0.1 and update-server.example) the JVM's https connections trust. */
    static WebServer tls() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        return new WebServer(server);
    }

    private static synchronized SSLContext tlsContext() throws Exception {
        if (context == null) {
            // Kept under target so later runs reuse it; keytool runs only when the file is
            // missing.
            File store = new File("target/test-tls.p12");
            char[] pass = "test-pass".toCharArray();
            if (!store.exists()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
                        "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "30",
                        "-ext", "SAN=ip:127.0.0.1,dns:update-server.example").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            }
            // The same keystore supplies both the key and the trust anchors, so clients using this
            // context accept the self-signed certificate.
            KeyStore keys = KeyStore.getInstance(store, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(keys);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Every HttpsURLConnection in the JVM, not just this server's clients, now uses this
            // trust.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        return context;
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + path;
    }

    WebServer on(String path, Handler handler) {
        server.createContext(path, exchange -> {
            // An absent header gives null, so a request without headers is recorded like "GET /f
            // Range=null Connection=null".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " Range=" + exchange.getRequestHeaders().getFirst("Range")
                    + " Connection=" + exchange.getRequestHeaders().getFirst("Connection"));
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                // HttpHandler.handle may throw only IOException, so other checked exceptions are
                // wrapped.
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        return this;
    }

    /**
     * A proxy port in front of this server: a CONNECT tunnel goes to the tls server, any other
     * request comes here. The CONNECT lines are recorded too.
     */
    int proxy(WebServer tls) throws IOException {
        front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Ends only when close() closes front, which makes accept throw.
                while (true) {
                    Socket client = front.accept();
                    new Thread(() -> relay(client, tls)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        return front.getLocalPort();
    }

    private void relay(Socket client, WebServer tls) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Read one byte at a time so nothing past the blank line is taken: a CONNECT's TLS
            // handshake or a request body stays in the stream for the pipe.
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String h = head.toString(StandardCharsets.ISO_8859_1);
            boolean connect = h.startsWith("CONNECT ");
            try (Socket s = new Socket("127.0.0.1", (connect ? tls : this).port())) {
                if (connect) {
                    // Only the request line is recorded, such as "CONNECT
                    // update-server.example:443 HTTP/1.1".
                    requests.add(h.substring(0, h.indexOf("\r\n")));
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    // The header was already consumed from the client, so it is replayed to the
                    // backend before piping the rest.
                    s.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> pipe(s, c));
                back.start();
                pipe(c, s);
                // Waits for the reverse direction, so try-with-resources doesn't close the sockets
                // while it still copies.
                back.join();
            }
        } catch (Exception e) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // Half-closes so the peer sees end of stream while the other direction keeps flowing.
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // Length -1 means no body; 0 would ask for a chunked body instead.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            if (front != null) {
                // Closing front makes the accept loop's accept throw, ending that thread.
                front.close();
            }
        } catch (IOException e) {
        }
    }
}

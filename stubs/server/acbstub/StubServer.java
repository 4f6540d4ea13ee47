// Stand-in for the remote servers the app reads (ACB, FIBA, ESPN, YouTube, Euroleague and the
// photo and video sites). It is an HTTP proxy on this machine: the JVM's proxy settings send it
// every request with the absolute URL, and https requests arrive through CONNECT, answered with
// TLS under the stand-in's own certificate. Each endpoint is rendered from the plain data files
// of one folder; a request it does not know gets 404.
package acbstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    private static final char[] PASSWORD = "acbstub".toCharArray();

    /** An answer: status, content type, body and extra headers. */
    static class Answer {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer text(String type, String body) {
            return new Answer(200, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Answer notFound() {
            return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A request: host, path, decoded query parameters and request headers. */
    static class Request {
        final String host;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();

        Request(String host, String pathAndQuery) throws Exception {
            this.host = host;
            int q = pathAndQuery.indexOf('?');
            path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
            if (q >= 0) {
                for (String pair : pathAndQuery.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }
    }

    private final Data data;
    private final ServerSocket serverSocket;
    private final SSLContext sslContext;

    private StubServer(File dataDir) throws Exception {
        data = new Data(dataDir);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        KeyStore keyStore = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
    }

    /** Starts the stand-in on a free port of this machine, serving the data of dataDir. */
    public static StubServer start(File dataDir) throws Exception {
        final StubServer server = new StubServer(dataDir);
        Thread acceptor = new Thread(() -> {
            while (!server.serverSocket.isClosed()) {
                try {
                    Socket socket = server.serverSocket.accept();
                    Thread worker = new Thread(() -> server.serve(socket), "acbstub-worker");
                    worker.setDaemon(true);
                    worker.start();
                } catch (Exception e) {
                    // closed
                }
            }
        }, "acbstub");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** An SSL context for clients that trusts the stand-in's certificate. */
    public static SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubsDir(), "acbstub.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** The stubs/ folder, found from the working directory (the project's root). */
    public static File stubsDir() {
        return new File(System.getProperty("acbstub.dir", "stubs"));
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(parts[0])) {
                String host = parts[1].substring(0, parts[1].indexOf(':'));
                OutputStream out = socket.getOutputStream();
                // A real proxy answers CONNECT by tunnelling bytes to the named host; this proxy
                // ends the TLS itself under its own certificate and reads one request from inside,
                // so clients must trust that certificate, as clientContext allows.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                tls.setUseClientMode(false);
                InputStream tlsIn = tls.getInputStream();
                String[] inner = readLine(tlsIn).split(" ");
                Map<String, String> innerHeaders = readHeaders(tlsIn);
                respond(tls, host, inner[1], innerHeaders);
            } else {
                URI uri = new URI(parts[1]);
                String pathAndQuery = parts[1].substring(parts[1].indexOf(uri.getHost()) + uri.getHost().length());
                if (uri.getPort() != -1) {
                    pathAndQuery = pathAndQuery.substring(pathAndQuery.indexOf('/'));
                }
                respond(socket, uri.getHost(), pathAndQuery, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void respond(Socket socket, String host, String pathAndQuery, Map<String, String> headers) throws Exception {
        Request request = new Request(host, pathAndQuery);
        request.headers.putAll(headers);
        Answer answer;
        try {
            answer = Renderers.render(data, request);
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (answer == null) {
            answer = Answer.notFound();
        }
        // Every status other than 200 gets the reason phrase Status, not its standard one such as
        // Not Found.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(answer.code).append(answer.code == 200 ? " OK" : " Status").append("\r\n");
        head.append("Content-Type: ").append(answer.type).append("\r\n");
        head.append("Content-Length: ").append(answer.body.length).append("\r\n");
        // Each connection carries one request and is then closed, where HTTP/1.1 would otherwise
        // keep it open for more.
        head.append("Connection: close\r\n");
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer.body);
        out.flush();
    }

    private static Map<String, String> readHeaders(InputStream in) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            if (c == '\n') {
                return line.toString("ISO-8859-1").replace("\r", "");
            }
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}

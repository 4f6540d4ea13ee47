package es.eldera.acb;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import acbstub.StubServer;

/**
 * The host side of the tests: starts the stand-in for the remote servers once per JVM on a copy
 * of its data, points the JVM's proxy settings at it, and makes Robolectric behave as Android
 * where the app needs it (nested activities, URL.getContent() giving a stream).
 */
public final class AppHost {

    private static File data;

    private AppHost() {
    }

    /**
     * Prepares the host; returns the stand-in's data folder, which a test may change: a copy of
     * stubs/data, or of the folder that the property acbstub.data names.
     */
    public static synchronized File start() throws Exception {
        allowNestedActivities();
        if (System.getProperty("acbstub.copy") == null) {
            Path copy = Files.createTempDirectory("acbstub");
            copyTree(dataSource(), copy);
            StubServer server = StubServer.start(copy.toFile());
            String port = String.valueOf(server.port());
            System.setProperty("acbstub.copy", copy.toString());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
            // As on Android, URL.getContent() of a picture is its stream.
            URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            } : null);
        }
        data = new File(System.getProperty("acbstub.copy"));
        return data;
    }

    private static Path dataSource() {
        String named = System.getProperty("acbstub.data");
        return named != null ? new File(named).toPath() : StubServer.stubsDir().toPath().resolve("data");
    }

    /** Puts a data file of the stand-in back as it was at the start. */
    public static void restore(String name) throws IOException {
        Files.copy(dataSource().resolve(name), data.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The SDK sandbox flag makes ActivityThread launch nested activities (a LocalActivityManager's
     * children) with no context: it answers false here, and every other flag as before.
     */
    private static void allowNestedActivities() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
        Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Field field = flags.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        Object original = field.get(null);
        if (Proxy.isProxyClass(original.getClass())) {
            return;
        }
        field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] {featureFlags},
                (proxy, method, args) -> "sandboxActivitySdkBasedContext".equals(method.getName())
                        ? Boolean.FALSE : method.invoke(original, args)));
    }
}

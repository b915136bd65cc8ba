// Stand-in for the game's update server: serves a folder (config.txt, file lists, hot-update files) over HTTP,
// and publish() writes a complete library update into such a folder.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    public static UpdateServer start(int port, File folder) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new UpdateServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    // The bytes publish() ships as "libil2cpp.so" or "patch.dat" for that version.
    public static byte[] content(String name, long soVersion) {
        byte[] data = new byte[name.endsWith(".so") ? 65536 : 8192];
        new Random(soVersion * 31 + name.length()).nextBytes(data);
        return data;
    }

    // Publishes library version soVersion for areaId and abi, with tag "t<soVersion>" and file list version "<soVersion>".
    public static void publish(File folder, String areaId, String abi, long soVersion) throws IOException {
        String tag = "t" + soVersion, flist = String.valueOf(soVersion);
        ByteArrayOutputStream zip = new ByteArrayOutputStream(), gz = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("libil2cpp.so"));
            z.write(content("libil2cpp.so", soVersion));
        }
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            g.write(zip.toByteArray());
        }
        String list = put(folder, "patch_" + tag + ".dat", content("patch.dat", soVersion))
                + put(folder, "lib_" + abi + "_libil2cpp_" + tag + ".so.gz", gz.toByteArray());
        write(new File(folder, "share_assets/android/filelist.txt." + flist + ".VERSION"), list.getBytes(StandardCharsets.UTF_8));
        String config = "# published by standin.UpdateServer\n" + areaId + "-so:" + tag + "\n[version]so_" + tag + ":" + soVersion
                + "\n[version]share_assets/android:flist=" + flist + "\n";
        write(new File(folder, "config.txt"), config.getBytes(StandardCharsets.UTF_8));
    }

    // Writes sopatch/<name> as share_assets/android/sopatch/<name>.<md5>.VERSION; returns its file list line.
    private static String put(File folder, String name, byte[] data) throws IOException {
        String md5;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            md5 = sb.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        write(new File(folder, "share_assets/android/sopatch/" + name + "." + md5 + ".VERSION"), data);
        return "sopatch/" + name + "," + md5 + "," + data.length + "\n";
    }

    private static void write(File file, byte[] data) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), data);
    }

    // This machine's ABI, named as stubs/native/main.c names it.
    public static String abi() {
        String arch = System.getProperty("os.arch");
        if (arch.equals("aarch64")) return "arm64-v8a";
        if (arch.startsWith("arm")) return "armeabi-v7a";
        if (arch.equals("amd64") || arch.equals("x86_64")) return "x86_64";
        return "x86";
    }
}

/*
 * Runs ExchangeStub.java as a separate Java process in the given mode, against a temporary copy of
 * stubs/exchange/data. A daemon thread collects the process's merged output lines. The constructor
 * waits for the first line to learn the port. address gives the location tests point the app at,
 * received reads what the process stored for a table, and close destroys the process.
 */
package kz.dalmelia.fixedassertsbc;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The README's exchange stub, started on a copy of its sample data. */
class StubServer implements Closeable {
    final Path dir;
    /**
     * A copy-on-write list, because the reader thread appends while the test thread polls it.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    final Process process;
    int port;

    /**
     * With withVersion false, app_version.txt is left out of the copy.
     */
    StubServer(String mode, boolean withVersion) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("stub");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/exchange/data"))) {
            for (Path f : files)
                if (withVersion || !f.endsWith("app_version.txt"))
                    Files.copy(f, dir.resolve(f.getFileName()));
        }
        // Launches the running JVM's own java binary on the single source file, merging stderr
        // into stdout so error output also lands in lines.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/exchange/ExchangeStub.java", mode, dir.toString()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; )
                    lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Polls up to 600 times at 50 ms each, about 30 seconds, for the first output line.
        for (int i = 0; i < 600 && lines.isEmpty(); i++)
            Thread.sleep(50);
        // port stays 0 unless the first line reads "listening on N"; for example, "listening on
        // 8123" gives 8123.
        if (lines.get(0).startsWith("listening on "))
            port = Integer.parseInt(lines.get(0).substring("listening on ".length()));
    }

    String address() {
        return "127.0.0.1:" + port + "/fainv";
    }

    /**
     * Reads received/<table>.txt in the temp directory as UTF-8.
     */
    String received(String table) throws IOException {
        return new String(Files.readAllBytes(dir.resolve("received").resolve(table + ".txt")), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        process.destroy();
    }
}

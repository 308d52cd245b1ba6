/*
 * One stub DCService process is started on a free port before all tests and shared by them. Each
 * test launches the console as a separate JVM in its own temporary directory. It then checks the
 * exit code, the combined output read as UTF-8, the result.txt and receipt.txt files written
 * there, and the request XML the stub printed. Because the stub's output piles up over all tests,
 * checks on it look for substrings.
 */
package ru.galtatra.dcconsoleservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs Console.main in a child JVM, as the program runs, against the DC Service stand-in in stubs/.
 */
class ConsoleTest {
    /**
     * The children run on the same Java installation as the tests, and the stub is launched
     * straight from its source file.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final String NL = System.lineSeparator();
    private static final String UTF8 = "-Dfile.encoding=UTF-8"; // the children's output, as the tests read it
    /**
     * The charset the output files are read in when no -cp is given, the same as
     * Utils.defaultCharset().
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");

    private static Stub stub;

    @TempDir
    Path dir;

    record Run(int code, String out) {
    }

    // the stand-in in a child JVM; its output is gathered for the checks
    static class Stub {
        final Process process;
        final int port;
        /**
         * A StringBuffer, since the reader thread appends while the test thread reads.
         */
        final StringBuffer out = new StringBuffer();

        /**
         * Blocks until the child prints its listening line, so the port is bound before any test
         * uses it. The delay is how many seconds the stub sleeps before answering each operation.
         */
        Stub(int delay) throws Exception {
            port = freePort();
            process = new ProcessBuilder(JAVA, UTF8, "stubs/DCService.java", "" + port, "" + delay).redirectErrorStream(true).start();
            // Drains the child's output so it can't block on a full pipe; as a daemon it doesn't
            // keep the test JVM alive.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(line -> out.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
            waitFor("listening");
        }

        String text() {
            return out.toString();
        }

        void waitFor(String text) throws InterruptedException {
            for (int i = 0; i < 300 && !text().contains(text); i++)
                Thread.sleep(100);
            assertTrue(text().contains(text), "stand-in did not print '" + text + "': " + text());
        }
    }

    @BeforeAll
    static void startStub() throws Exception {
        stub = new Stub(0);
    }

    @AfterAll
    static void stopStub() {
        stub.process.destroy();
    }

    /**
     * Binds an ephemeral port and releases it on close, so a child can bind that number; left
     * unbound it is a port nothing listens on.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Process start(String... args) throws IOException {
        // The console gets the test classpath so the Console class resolves, and runs in the temp
        // directory, where its relative output files land.
        List<String> command = new ArrayList<>(List.of(JAVA, UTF8, "-cp", System.getProperty("java.class.path"), Console.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private Run run(String... args) throws Exception {
        Process process = start(args);
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out);
    }

    private String read(String fileName, Charset charset) throws IOException {
        return Files.readString(dir.resolve(fileName), charset);
    }

    @Test
    void helpListsOptionsWithoutNumberedFields() throws Exception {
        // No arguments and -h alike print help and exit with 13, and the help leaves out
        // numbered-field options and SA field names.
        for (String[] args : new String[][] {{}, {"-h"}}) {
            Run run = run(args);
            assertEquals(13, run.code());
            assertTrue(run.out().contains("DC Console, version") && run.out().contains("-cp <значение>"), run.out());
            assertFalse(run.out().contains("-25f") || run.out().contains("SA протокола"), run.out());
        }
    }

    @Test
    void argumentChecks() throws Exception {
        // An unknown option gives 13, and a missing value or an unknown charset gives 4. Terminal
        // settings with no SA fields also give 4, with the empty-request message.
        assertEquals(13, run("-o1", "-x").code());
        assertEquals(4, run("-a").code());
        assertEquals(4, run("-cp", "NO-SUCH-CHARSET", "-a1").code());
        Run empty = run("-p1", "-port", "" + stub.port);
        assertEquals(4, empty.code());
        assertTrue(empty.out().contains("Request data is empty"), empty.out());
    }

    @Test
    void operationWritesResultAndReceipt() throws Exception {
        // -a, -c, -o and -z become fields 0, 4, 25 and 27, which result.txt lists in ID order. The
        // receipt field 90 that the stub adds goes only to receipt.txt, while -p, -b and -s appear
        // as request elements.
        Run run = run("-o1", "-a1200", "-c643", "-z00000001", "-p1", "-b115200", "-s60", "-port", "" + stub.port);
        assertEquals(0, run.code(), run.out());
        assertEquals("0=1200" + NL + "4=643" + NL + "25=1" + NL + "27=00000001" + NL, read("result.txt", CP1251));
        String receipt = read("receipt.txt", CP1251);
        assertTrue(receipt.startsWith("0xDF^^ЧЕК КЛИЕНТА") && receipt.contains("~0xDA^^ЧЕК ПРОДАВЦА"), receipt);
        assertTrue(receipt.contains("Валюта: 643"), receipt);
        assertTrue(stub.text().contains("<Port>1</Port>") && stub.text().contains("<Baudrate>115200</Baudrate>")
                && stub.text().contains("<Timeout>60</Timeout>"), stub.text());
    }

    @Test
    void numberedFieldsYieldToLetterOptionsAndPTakesAnAddress() throws Exception {
        // -05f sets field 5 despite the leading zero, -a77 wins over -0f 5 for field 0, and an
        // address:port value for -p is sent as IpAddr rather than Port.
        Run run = run("-25f", "1", "-05f", "643", "-0f", "5", "-a77", "-p", "127.0.0.1:8888", "-ip", "localhost", "-port", "" + stub.port);
        assertEquals(0, run.code(), run.out());
        assertEquals("0=77" + NL + "5=643" + NL + "25=1" + NL, read("result.txt", CP1251));
        assertTrue(stub.text().contains("<IpAddr>127.0.0.1:8888</IpAddr>"), stub.text());
    }

    @Test
    void formatOneAndCharset() throws Exception {
        // With -f1 the 0xDF^^ and 0xDA^^ markers and the ~ separator are gone, and the seller copy
        // starts on its own line. -cp UTF-8 switches the file charset.
        Run run = run("-o1", "-a1200", "-z00000001", "-f1", "-cp", "UTF-8", "-port", "" + stub.port);
        assertEquals(0, run.code(), run.out());
        String receipt = read("receipt.txt", StandardCharsets.UTF_8);
        assertTrue(receipt.startsWith("ЧЕК КЛИЕНТА"), receipt);
        assertTrue(receipt.contains("00000001" + NL + "ЧЕК ПРОДАВЦА"), receipt);
        assertFalse(receipt.contains("0xD") || receipt.contains("~"), receipt);
    }

    @Test
    void serviceErrorCodeIsTheExitCode() throws Exception {
        // Without -o the request has no field 25, so the stub answers ErrorCode 3. That becomes
        // the exit code, and no files are written.
        Run run = run("-a1200", "-port", "" + stub.port);
        assertEquals(3, run.code(), run.out());
        assertFalse(new File(dir.toFile(), "result.txt").exists() || new File(dir.toFile(), "receipt.txt").exists());
    }

    @Test
    void noServiceGives13() throws Exception {
        Run run = run("-o1", "-a1200", "-port", "" + freePort());
        assertEquals(13, run.code());
        assertTrue(run.out().contains("Не удалось подключиться к DC Service"), run.out());
    }

    @Test
    void emptyOrUnreadableAnswer() throws Exception {
        String[] answer = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String port = "" + server.getAddress().getPort();
            answer[0] = "<Response ErrorCode=\"0\"/>";
            Run empty = run("-o1", "-port", port);
            assertEquals(11, empty.code());
            assertTrue(empty.out().contains("Response SA data is empty"), empty.out());
            answer[0] = "not XML";
            Run unreadable = run("-o1", "-port", port);
            assertEquals(13, unreadable.code());
            assertTrue(unreadable.out().contains("Error get data from XML"), unreadable.out());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void stoppingDuringAnOperationClosesTheTerminalConnection() throws Exception {
        Stub slow = new Stub(30);
        try {
            Process console = start("-o1", "-a1200", "-z00000042", "-port", "" + slow.port);
            slow.waitFor("</Request>");
            console.toHandle().destroy(); // SIGTERM; Process.destroy() would close its output too
            String out = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // On the signal the console asks the service to close the terminal connection for
            // 00000042, the value given with -z, and prints that request's status.
            assertTrue(out.contains("Command close connection response: 200"), out);
            slow.waitFor("Закрываю соединение с терминалом 00000042");
        } finally {
            slow.process.destroy();
        }
    }
}

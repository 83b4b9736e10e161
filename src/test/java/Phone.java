/*
 * Runs the test web stub as a child Java process and routes the emulator's HTTP through it by
 * setting the http.proxyHost and http.proxyPort properties. It then starts the browser MIDlet in
 * headless MicroEmulator. The stub starts once per JVM; after its readiness line, a daemon thread
 * copies every line it prints into requests, which tests compare with request lines. hold(),
 * release() and drop() move the proxy port to a local gate that parks connections, so a test can
 * watch a load in progress or break it. Instance methods poll the Display for the current screen
 * and feed commands and keys straight to the listeners.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: the web stand-in in stubs/ as a child process, and MobiBrowser in MicroEmulator's headless mode
class Phone {
    /**
     * Shared by all tests: cleared by each new Phone and filled by the stub reader thread.
     */
    static final List<String> requests = new CopyOnWriteArrayList<String>();
    static Process stub;
    static int stubPort;
    /**
     * gate and gateOpen are set by hold() and cleared or opened by release(); held counts down
     * when the first connection is accepted.
     */
    static ServerSocket gate;
    static CountDownLatch gateOpen;
    static CountDownLatch held;
    static final List<Socket> heldSockets = new CopyOnWriteArrayList<Socket>();

    static synchronized void startStub() throws Exception {
        // Synchronized and run at most once: later Phones reuse the running stub and its port.
        if (stub != null) return;
        // Finds a free port by binding port 0 and reading back the number it was given.
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the single-file source with this JVM's java binary; stderr is merged so that a
        // startup error shows up as the first line.
        stub = new ProcessBuilder(java, "stubs/WebStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        String first = out.readLine();
        // The first line must be the readiness banner; anything else, or end of output, aborts
        // with that line in the message.
        if (first == null || !first.startsWith("WebStub listening")) throw new IllegalStateException("stub: " + first);
        // Each later output line becomes one entry in requests; the thread ends quietly when the
        // stream closes.
        daemon(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) requests.add(line);
            } catch (Exception e) { }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        stubPort = port;
        // Points the MIDlet's HTTP at the stub, which acts as a proxy on the loopback address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // Holds new connections to the stand-in until release(), so that a load stays in progress
    static void hold() throws IOException {
        // Fresh latches for each hold; the accept loop works on local copies of the server and
        // open latch, so replacing gate later does not redirect it.
        gateOpen = new CountDownLatch(1);
        held = new CountDownLatch(1);
        gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // From now on, new connections from the emulator go to the gate instead of the stub.
        System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
        final ServerSocket server = gate;
        final CountDownLatch open = gateOpen;
        daemon(() -> {
            try {
                while (true) {
                    // Each accepted connection is recorded for drop() and signals held. A thread
                    // then waits for the latch, connects upstream and pipes both ways. The accept
                    // loop ends when release() closes the server socket.
                    final Socket down = server.accept();
                    heldSockets.add(down);
                    held.countDown();
                    daemon(() -> {
                        try {
                            open.await();
                            Socket up = new Socket(InetAddress.getLoopbackAddress(), stubPort);
                            daemon(() -> pipe(down, up));
                            pipe(up, down);
                        } catch (Exception e) { }
                    });
                }
            } catch (IOException e) { }
        });
    }

    static void release() throws IOException {
        // Does nothing when no connections are held. Otherwise it points the proxy back at the
        // stub, opens the latch so parked connections go through, and closes the gate.
        if (gate == null) return;
        System.setProperty("http.proxyPort", String.valueOf(stubPort));
        gateOpen.countDown();
        gate.close();
        gate = null;
    }

    // Drops the held connections, as a broken network would
    static void drop() throws IOException {
        // Closes every accepted client socket before releasing, so the piping threads connect
        // upstream only to find the downstream side gone.
        for (Socket s : heldSockets) s.close();
        heldSockets.clear();
        release();
    }

    static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[4096];
            // Copies until end of stream, then half-closes the target so its peer sees end of
            // stream; any IOException ends the copy silently and skips the half-close.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException e) { }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    MobiBrowser browser;

    Phone(String rms) throws Exception {
        startStub();
        // Clears the log so request counts in a test start at zero. Headless.main starts the named
        // MIDlet on the given record store type, and the current MIDlet is then taken to be the
        // browser.
        requests.clear();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "MobiBrowser"});
        browser = (MobiBrowser)MIDletBridge.getCurrentMIDlet();
    }

    Phone() throws Exception {
        this("memory");
    }

    Displayable current() {
        return Display.getDisplay(browser).getCurrent();
    }

    <T> T await(Class<T> type) throws InterruptedException {
        // Polls every 25 ms for up to 200 tries, about five seconds; on timeout the cast throws,
        // unless the current screen is null.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) Thread.sleep(25);
        return type.cast(current());
    }

    // Waits until the screen is current (the host may switch screens on its own thread)
    Displayable shows(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(25);
        return current();
    }

    // Lets the host switch screens, then tells which one is current
    Displayable settled() throws InterruptedException {
        // A fixed 200 ms pause for cases where no change is expected, so there is nothing to poll
        // for.
        Thread.sleep(200);
        return current();
    }

    // Waits until the page of this address is the current screen and painted
    ReaderCanvas awaitPage(String url) throws InterruptedException {
        // Requires both the matching url and nLines > 0 after serviceRepaints, which the test
        // takes as the page having been laid out; after about five seconds it fails and names the
        // current screen.
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d instanceof ReaderCanvas && ((ReaderCanvas)d).url.equals(url)) {
                ReaderCanvas page = (ReaderCanvas)d;
                page.serviceRepaints();
                if (page.nLines > 0) return page;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("page " + url + " not shown; current: " + current());
    }

    // Menu -> Адрес -> address -> Переход
    ReaderCanvas open(String address) throws InterruptedException {
        // On a page, the menu comes from key 0; otherwise the main menu must be current. Item 1 is
        // the address form either way.
        choose(current() instanceof ReaderCanvas ? menu((ReaderCanvas)current()) : await(Menu.class), 1);
        await(UrlForm.class).url.setString(address);
        command(MobiBrowser.GOTO_CMD);
        // Adds the scheme when it is missing, since pages are compared by their full address.
        return awaitPage(address.startsWith("http://") ? address : "http://" + address);
    }

    // Key 0 on a page: its menu
    Menu menu(ReaderCanvas page) throws InterruptedException {
        key(page, '0');
        return await(Menu.class);
    }

    static String text(ReaderCanvas page) throws IOException {
        // Page text is held as windows-1251 bytes, valid up to textLength.
        return new String(page.text, 0, page.textLength, "windows-1251");
    }

    void choose(javax.microedition.lcdui.List list, int index) {
        // Selects the row and calls the list's own listener with SELECT_COMMAND on the calling
        // thread, as the centre key would.
        list.setSelectedIndex(index, true);
        ((javax.microedition.lcdui.CommandListener)list).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    /**
     * Sends the command to whatever screen is current, so it must be called while the intended
     * screen is shown.
     */
    void command(Command c) {
        ((javax.microedition.lcdui.CommandListener)current()).commandAction(c, current());
    }

    void key(ReaderCanvas canvas, int code) {
        // Press, release, then serviceRepaints, so that state set while painting is up to date
        // before any assertion reads it.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        canvas.serviceRepaints();
    }

    void gameKey(ReaderCanvas canvas, int action) {
        key(canvas, canvas.getKeyCode(action));
    }

    void quit() {
        if (browser != null) browser.quit();
    }
}

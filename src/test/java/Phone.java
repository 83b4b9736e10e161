import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: the web stand-in in stubs/ as a child process, and MobiBrowser in MicroEmulator's headless mode
class Phone {
    static final List<String> requests = new CopyOnWriteArrayList<String>();
    static Process stub;

    static synchronized void startStub() throws Exception {
        if (stub != null) return;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/WebStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        String first = out.readLine();
        if (first == null || !first.startsWith("WebStub listening")) throw new IllegalStateException("stub: " + first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) requests.add(line);
            } catch (Exception e) { }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    MobiBrowser browser;

    Phone(String rms) throws Exception {
        startStub();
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
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) Thread.sleep(25);
        return type.cast(current());
    }

    void choose(javax.microedition.lcdui.List list, int index) {
        list.setSelectedIndex(index, true);
        ((javax.microedition.lcdui.CommandListener)list).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    void command(Command c) {
        ((javax.microedition.lcdui.CommandListener)current()).commandAction(c, current());
    }

    void key(ReaderCanvas canvas, int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    void gameKey(ReaderCanvas canvas, int action) {
        key(canvas, canvas.getKeyCode(action));
    }

    void quit() {
        if (browser != null) browser.quit();
    }
}

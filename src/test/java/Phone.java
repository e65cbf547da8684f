import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The real FIFAWC MIDlet in MicroEmulator 2.0.4, set up as org.microemu.app.Headless does (no-UI
 * display that still paints into an off-screen image), on a 128x128 resizable device, with an
 * in-memory record store that lives as long as this Phone, so a restart finds what was saved.
 * Each start loads the game with a fresh MIDlet class loader, so statics start clean as on a
 * phone; read game state with {@link #get}/{@link #i}. Keys go through the emulator's event
 * queue, so the canvas gets them on the event thread, between paints. One Phone at a time.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final long TIMEOUT = 60000;

    private final AtomicInteger paints = new AtomicInteger();
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final Common emulator;
    private volatile MIDlet midlet;
    private MIDletAccess access;

    /**
     * Boots the emulator and starts the MIDlet with the project's FIFAWC.jad, where each jadLine such
     * as "DEMO: on" adds or replaces a property.
     */
    public Phone(String... jadLines) throws IOException {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("FIFAWC.jad"))) {
            properties.put(line.split(":")[0].trim(), line);
        }
        for (String line : jadLines) {
            properties.put(line.split(":")[0].trim(), line);
        }
        File jad = File.createTempFile("fifawc", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), properties.values());
        screen.addDisplayRepaintListener(image -> paints.incrementAndGet());
        emulator = new Common(new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
                "FIFAWC", "--propertiesjad", jad.getAbsolutePath()));
        if (!Boolean.getBoolean("phone.log")) {
            args.add("--quiet"); // -Dphone.log=true shows the emulator's and the game's output
        }
        emulator.initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet again (after {@link #stop} or notifyDestroyed), with the same record store. */
    public void start() {
        MIDlet old = midlet;
        Thread boot = new Thread(() -> emulator.initMIDlet(true), "phone-boot");
        boot.setDaemon(true);
        boot.start();
        await("MIDlet started", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != old && m != null && m.getClass().getName().equals("FIFAWC");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
    }

    /** Destroys the MIDlet as the host does (destroyApp(true)); the phone then ends the VM, here the game thread. */
    public void stop() {
        Thread game = (Thread) get("GameCore.gameThread");
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            emulator.notifyDestroyed(context);
            MIDletBridge.destroyMIDletContext(context);
        }
        set("GameCore.gameThread", null); // ends the game loop at its next turn
        // The loop may be waiting in serviceRepaints on the closed display: interrupt it, as the
        // emulator's MIDletThreadsTerminator would after its grace period.
        await("game thread ended", () -> {
            if (game != null) {
                game.interrupt();
            }
            return game == null || !game.isAlive();
        });
    }

    /** True once the MIDlet is destroyed (it called notifyDestroyed, or {@link #stop}). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Key down on the canvas, through the emulator's event queue; ignored once the MIDlet is gone. */
    public void press(int key) {
        DisplayAccess display = display();
        if (display != null) {
            display.keyPressed(key);
        }
    }

    public void release(int key) {
        DisplayAccess display = display();
        if (display != null) {
            display.keyReleased(key);
        }
    }

    /**
     * Presses and releases a key as a user would: in a menu, waits until it has settled (GameScreen
     * drops input while more than 5 repaints are pending), unless the "Press any key" prompt shown
     * after hideNotify is up; then holds the key for two painted frames.
     */
    public void tap(int key) {
        await("menu ready for input", () -> {
            int mode = i("GameCore.appMode");
            return mode != 2 && mode != 3 || i("GameScreen.pendingRepaints") <= 5 || (Boolean) get(canvas(), "awaitingKey");
        });
        int frame = paints.get();
        press(key);
        await("2 frames with key down", () -> paints.get() >= frame + 2 || destroyed());
        release(key);
    }

    /** Another screen covers the canvas (hideNotify), as on an incoming call. */
    public void hide() {
        display().setCurrent(new Canvas() { protected void paint(Graphics g) { } });
        await("canvas hidden", () -> !canvas().isShown());
    }

    /** The canvas comes back (showNotify). */
    public void show() {
        display().setCurrent(canvas());
        await("canvas shown", () -> canvas().isShown());
    }

    /** The host pauses the MIDlet: hides its screen and calls pauseApp. */
    public void pause() {
        hide();
        access.pauseApp();
    }

    /** The host resumes the MIDlet: calls startApp (the game sets its canvas current itself). */
    public void resume() throws Exception {
        access.startApp();
        await("canvas shown", () -> canvas().isShown());
    }

    /** A static field of the running game, "Class.field". */
    public Object get(String path) {
        try {
            return field(path).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object, such as the canvas's instance fields. */
    public static Object get(Object object, String name) {
        try {
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public int i(String path) {
        return ((Number) get(path)).intValue();
    }

    public void set(String path, Object value) {
        try {
            field(path).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the action on the event thread, between two frames (GameCore.paint runs the match there). */
    public void serially(Runnable action) {
        AtomicInteger done = new AtomicInteger();
        display().getDisplay().callSerially(() -> {
            action.run();
            done.set(1);
        });
        await("action run between frames", () -> done.get() == 1);
    }

    /** Polls until the condition holds; fails after {@link #TIMEOUT}, telling the game's mode and screen. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (midlet == null ? "" : " (mode2 "
                        + i("GameCore.appMode") + ", screenId " + i("GameScreen.screenId") + ", destroyed " + destroyed() + ")"));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Field field(String path) {
        int dot = path.lastIndexOf('.');
        try {
            Field f = Class.forName(path.substring(0, dot), true, midlet.getClass().getClassLoader())
                    .getDeclaredField(path.substring(dot + 1));
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Where the settled menu screen shows text: ink[y][x] is set where a colour of the menu font
     * (white, yellow or light blue, menu_fontpal.bin) is painted. Waits until GameScreen has drawn
     * all it had pending and that frame is painted.
     */
    public boolean[][] ink() {
        await("menu drawn", () -> i("GameScreen.pendingRepaints") == 0);
        int frame = paints.get();
        await("frame painted", () -> paints.get() > frame);
        int[] rgb = new int[128 * 128];
        screen.getDisplayImage().getRGB(rgb, 0, 128, 0, 0, 128, 128);
        boolean[][] ink = new boolean[128][128];
        for (int p = 0; p < rgb.length; p++) {
            int colour = rgb[p] & 0xFFFFFF;
            ink[p / 128][p % 128] = colour == 0xFFFFFF || colour == 0xFFD800 || colour == 0xA0C8F0;
        }
        return ink;
    }

    /** The lines of text (runs of pixel rows with ink) from y0 to y1 - 1. */
    public static int lines(boolean[][] ink, int y0, int y1) {
        int lines = 0;
        for (int y = y0; y < y1; y++) {
            if (right(ink, y, y + 1) >= 0 && (y == y0 || right(ink, y - 1, y) < 0)) {
                lines++;
            }
        }
        return lines;
    }

    /** The rightmost x with ink in the pixel rows y0 to y1 - 1, or -1. */
    public static int right(boolean[][] ink, int y0, int y1) {
        for (int x = 127; x >= 0; x--) {
            for (int y = y0; y < y1; y++) {
                if (ink[y][x]) {
                    return x;
                }
            }
        }
        return -1;
    }

    private DisplayAccess display() { return access.getDisplayAccess(); }

    /** The game's canvas (FIFAWC.canvas). */
    public Canvas canvas() {
        return (Canvas) get(midlet, "canvas");
    }
}

package com.dranodex.secapps.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranodex.crypto.MifareTag;
import com.dranodex.crypto.PayonKeyServer;
import com.dranodex.secapps.dongle.device.CardReaderDevice;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import paymentserver.PaymentServer;

/**
 * Runs the app from its launcher activity the way the device does, under Robolectric, and drives it
 * with script lines as a user would. Call boot() inside a Robolectric-run test; close() at the end.
 *
 * Script lines (one a line; "#" starts a comment; ${port} stands for the payment server's port):
 *   tap ID|TEXT|ROW/TEXT   clicks a view by view id (number or resource name), row id, or its text
 *   keys KEYS              presses the app's keypad: digits, and [del] [enter] [exit] [00] [000];
 *                          [KEY*N] presses a key N times
 *   type TEXT              puts TEXT into the focused (else the first) text field
 *   pick TEXT              picks a list, dialog or wheel item by its text (tap and pick: in the top dialog while one shows)
 *   back                   the device's back key
 *   menu TEXT              picks an item of the screen's options menu by its title
 *   wait MS                lets MS milliseconds pass
 *   card ic|swipe,PAN,YYMM[,pin]   the card the reader is handed next; "card remove" pulls it out
 *   barcode TEXT           the QR code the camera sees from now on ("barcode" alone: none)
 *   nfc TAGID[,CARDNO]     taps a MIFARE card (tag id in hex) on the phone: with CARDNO, one the PAYON key
 *                          server stand-in issued holding that card number; without, one it never issued.
 *                          A stand-in wired with setNfc takes the line's ARGS instead.
 *   view URI               another app starts the VIEW intent of URI for a result (mcat://pay?... reaches
 *                          MobileCatLink); what the app hands back is shown when it returns
 *
 * The device has NFC switched on and shared storage mounted; the PAYON key server stand-in listens on 127.0.0.1:5602 (the port
 * DonglePaymentActivity fixes), started at the run's first card, and as no screen of the app sets the key
 * server's address, boot() saves ConnPayonIP1=127000000001 as a device configured for this machine would.
 * Tests and runs that tap cards add @Config(shadows = MifareTag.TagTechnology.class).
 */
public class AppRun {

    /** Milliseconds of device time each step lets pass, and the real time given to other threads. */
    private static final long STEP_MS = 10;
    /** Device time given to each script action to take effect. */
    private static final long SETTLE_MS = 300;

    private static final String[] KEY_NAMES = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "00", "000", "del", "exit", "enter"};
    private static final int[] KEY_TAGS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 8, 27, 29};

    /** A script line that cannot be done on the screen shown. */
    public static class ScriptException extends RuntimeException {
        ScriptException(String message) {
            super(message);
        }
    }

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final int requestCode;
        /** Started for a result by another app: the result goes back to it, not to the screen below. */
        final boolean external;
        boolean resumed = true;
        /** Results (request code, result code, data) owed to this screen, delivered when it comes back to the front. */
        final List<Object[]> results = new ArrayList<Object[]>();

        Screen(ActivityController<? extends Activity> controller, int requestCode, boolean external) {
            this.controller = controller;
            this.activity = controller.get();
            this.requestCode = requestCode;
            this.external = external;
        }
    }

    private final Application app;
    private final PaymentServer server;
    private final int port;
    private final CardReaderDevice reader;
    private final List<Screen> stack = new ArrayList<Screen>();
    private final List<String> notes = new ArrayList<String>();
    private final List<String> crashes = new ArrayList<String>();
    private String barcode = null;
    private long nextFrameAt = 0;
    private long discoveryEndsAt = 0;
    private int printedShown = 0;
    private int readerPrintedShown = 0;
    private String lastToast = null;
    private NfcField nfc = null;
    private PayonKeyServer keyServer = null;

    private AppRun() throws Exception {
        app = RuntimeEnvironment.getApplication();
        grantPermissions();
        installPlayServices();
        addCamera();
        PaymentServer started = null;
        int p = 7000 + new Random().nextInt(2000);
        while (started == null) {
            // SpFuncMchInfoDownTotal sends its VAN store requests to the fixed port 5530.
            // Another run's server may hold it until that run ends: wait, with p not yet bound.
            try {
                new java.net.ServerSocket(5530, 50, java.net.InetAddress.getLoopbackAddress()).close();
            } catch (BindException e) {
                Thread.sleep(100);
                continue;
            }
            try {
                started = new PaymentServer(p, 5530);
            } catch (BindException e) {
                p++;
            }
        }
        server = started;
        port = p;
        reader = CardReaderDevice.bond("SMT-M230 0042", "00:11:22:33:44:55", "S230000042");
        bondPrinter();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        }
        printedShown = com.b.a.a.b.printed.size();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Shared storage mounted, with the app's external files folder inside it, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ConnInfoPrefs.saveConnInfo(app, "ConnPayonIP1", "127000000001");
    }

    /** A bonded SPP-R200 printer beside the reader; the printer SDK stand-in records what it prints. */
    private static void bondPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("SPP-R200");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(printer);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * The PAYON key server stand-in on 127.0.0.1:5602, started when the run's first card is issued
     * (the reader reaches it only once a card is tapped) and stopped with the run; while another
     * run on this machine holds the port, this one waits.
     */
    public PayonKeyServer payon() throws Exception {
        while (keyServer == null) {
            try {
                keyServer = new PayonKeyServer(5602);
            } catch (BindException e) {
                Thread.sleep(100);
            }
        }
        return keyServer;
    }

    /** Starts the stand-ins and the launcher activity, and lets time pass until MainMenu shows. */
    public static AppRun boot() throws Exception {
        AppRun run = new AppRun();
        run.launch();
        return run;
    }

    /** The payment server stand-in's port on 127.0.0.1. */
    public int serverPort() {
        return port;
    }

    /** The payment server stand-in. */
    public PaymentServer server() {
        return server;
    }

    /** The card-reader stand-in, bonded as "SMT-M230 0042" (00:11:22:33:44:55). */
    public CardReaderDevice reader() {
        return reader;
    }

    /** The foreground activity. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** What a script's "nfc ARGS" line does: an NFC stand-in puts a card in the phone's field. */
    public interface NfcField {
        void tap(AppRun run, String args) throws Exception;
    }

    /** Wires the NFC stand-in that "nfc ..." lines drive. */
    public void setNfc(NfcField field) {
        nfc = field;
    }

    /** Another app (or the launcher) starts this intent; returns the screen once it has settled. */
    public String open(Intent intent) throws Exception {
        start(intent, -1);
        settle(SETTLE_MS);
        return screen();
    }

    /** Another app starts this intent for a result (resolved by the package manager when it names no component). */
    public String openForResult(Intent intent) throws Exception {
        startOutside(intent);
        settle(SETTLE_MS);
        return screen();
    }

    private void startOutside(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null) {
            throw new ScriptException("no activity takes " + intent);
        }
        start(intent, 1, true);
    }

    /**
     * A card taps the phone: the NFC service hands its TECH_DISCOVERED intent to the activity in
     * foreground dispatch, paused around onNewIntent as the system does.
     */
    public String tapCard(MifareTag card) throws Exception {
        deliver(card);
        settle(SETTLE_MS);
        return screen();
    }

    private void deliver(MifareTag card) {
        Activity top = current();
        if (top == null || shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity() != top) {
            notes.add("(the card reached no activity: " + (top == null ? "none" : top.getClass().getSimpleName()) + " reads no NFC)");
        } else {
            Screen screen = stack.get(stack.size() - 1);
            screen.controller.pause().newIntent(card.intent()).resume();
        }
    }

    /** Stops the stand-ins. */
    public void close() {
        server.stop();
        reader.stop();
        if (keyServer != null) {
            keyServer.stop();
        }
    }

    // ------------------------------------------------------------------ the device

    private void grantPermissions() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /**
     * Play services and the Play Store as present on a device: a version at least the one
     * play-services-base was built for, signed with the certificate the library itself trusts.
     */
    private void installPlayServices() throws Exception {
        Object[] trusted = (Object[]) ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx");
        byte[] cert = ReflectionHelpers.callInstanceMethod(trusted[0], "getBytes");
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{new Signature(cert)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private void launch() throws Exception {
        // Frames at the clock's pace, as on a device: an endless animation (a progress spinner)
        // then runs one frame per 16 ms of device time instead of without end.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        start(intent, -1);
        // Splash's timer, then MainMenu.
        settle(2000);
    }

    private void start(Intent intent, int requestCode) throws Exception {
        start(intent, requestCode, false);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, boolean external) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            Screen top = stack.get(stack.size() - 1);
            if (top.resumed) {
                top.controller.pause().stop();
                top.resumed = false;
            }
        }
        Screen screen;
        try {
            screen = new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode, external);
        } catch (RuntimeException e) {
            crash(cls.getSimpleName(), e);
            if (!stack.isEmpty()) {
                toFront(stack.get(stack.size() - 1));
            }
            return;
        }
        stack.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        for (SurfaceView surface : find(screen.activity.getWindow().getDecorView(), SurfaceView.class)) {
            SurfaceHolder holder = surface.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, ImageFormat.NV21, 1024, 768);
            }
        }
    }

    /** Starts what the app asked to start and closes what it finished, until nothing is left to do. */
    private void pump() throws Exception {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
            if (next != null) {
                changed = true;
                if (next.intent.getComponent() != null
                        && app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                    start(next.intent, next.requestCode);
                } else {
                    notes.add("(asked another app: " + next.intent
                            + (next.intent.getExtras() != null ? " " + next.intent.getExtras() : "") + ")");
                }
                continue;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (!s.activity.isFinishing()) {
                    continue;
                }
                changed = true;
                stack.remove(i);
                if (s.resumed) {
                    s.controller.pause();
                }
                if (s.external) {
                    Intent data = shadowOf(s.activity).getResultIntent();
                    Map<String, Object> extras = new TreeMap<String, Object>();
                    for (String key : data == null || data.getExtras() == null ? new TreeSet<String>() : data.getExtras().keySet()) {
                        extras.put(key, data.getExtras().get(key));
                    }
                    notes.add("<< " + s.activity.getClass().getSimpleName() + " returned to the calling app: "
                            + shadowOf(s.activity).getResultCode() + " " + extras);
                }
                if (s.requestCode >= 0 && !s.external && i > 0) {
                    // The caller gets it when it comes back to the front, also when this screen finished under another.
                    Intent data = shadowOf(s.activity).getResultIntent();
                    notes.add("<< " + s.activity.getClass().getSimpleName() + " returned " + shadowOf(s.activity).getResultCode()
                            + (data == null || data.getExtras() == null ? "" : " " + new java.util.TreeSet<String>(data.getExtras().keySet())));
                    stack.get(i - 1).results.add(new Object[]{s.requestCode, shadowOf(s.activity).getResultCode(), data});
                }
                if (i == stack.size() && i > 0 && !stack.get(i - 1).activity.isFinishing()) {
                    toFront(stack.get(i - 1));
                }
                if (s.resumed) {
                    s.controller.stop();
                }
                s.controller.destroy();
                break;
            }
        }
    }

    /** Brings a screen back to the front in a device's order: onRestart, onStart, the results it is owed, onResume. */
    private void toFront(Screen screen) {
        if (!screen.resumed) {
            screen.controller.restart();
        }
        List<Object[]> owed = new ArrayList<Object[]>(screen.results);
        screen.results.clear();
        for (Object[] r : owed) {
            shadowOf(screen.activity).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
        }
        if (!screen.resumed) {
            screen.controller.resume();
            screen.resumed = true;
        }
    }

    /** The app's crashes so far, one line each: where it would have stopped on the device. */
    public List<String> crashes() {
        return crashes;
    }

    private void crash(String where, Throwable e) {
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        String at = "";
        for (StackTraceElement f : e.getStackTrace()) {
            if (f.getClassName().startsWith("com.dranodex.") || f.getClassName().startsWith("com.talvono.")) {
                at = " at " + f;
                break;
            }
        }
        String line = "!! " + where + " crashed: " + e + at;
        crashes.add(line);
        notes.add(line);
    }

    /** Lets ms of device time pass in small steps, giving other threads real time alongside. */
    private void settle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        pump();
        for (long t = 0; t < ms; t += STEP_MS) {
            step(STEP_MS / 2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        pump();
    }

    private void step(long sleepMs) throws Exception {
        feedCamera();
        radio();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        pump();
        Thread.sleep(sleepMs);
    }

    /**
     * Lets device time pass, no faster than real time, until the screen shows what done looks for or
     * a minute of real time has gone (the server, the reader and the printer work in real time on
     * other threads, however busy the machine is); returns the screen then.
     */
    public String await(Predicate<String> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        settle(0);
        while (!stack.isEmpty() && !done.test(screen(false)) && System.currentTimeMillis() < end) {
            step(STEP_MS);
        }
        settle(0);
        return screen();
    }

    /** Waits, as await(done) does, until the screen shows every part. */
    public String await(String... parts) throws Exception {
        return await(s -> Arrays.stream(parts).allMatch(s::contains));
    }

    /**
     * The air around the phone: while the app runs a Bluetooth discovery the bonded reader is found
     * at once, and the discovery ends after twelve seconds as on a device (or when cancelled).
     */
    private void radio() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering() && discoveryEndsAt == 0) {
            discoveryEndsAt = SystemClock.uptimeMillis() + 12000;
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                app.sendBroadcast(found);
            }
        } else if (adapter.isDiscovering() && SystemClock.uptimeMillis() >= discoveryEndsAt) {
            adapter.cancelDiscovery();
        }
        if (!adapter.isDiscovering() && discoveryEndsAt != 0) {
            discoveryEndsAt = 0;
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /** Hands the open camera a frame holding the chosen barcode, ten frames a second. */
    private void feedCamera() throws Exception {
        if (barcode == null || stack.isEmpty() || SystemClock.uptimeMillis() < nextFrameAt) {
            return;
        }
        for (Field f : current().getClass().getDeclaredFields()) {
            if (!f.getType().getSimpleName().equals("CameraSource")) {
                continue;
            }
            f.setAccessible(true);
            Object source = f.get(current());
            if (source == null) {
                return;
            }
            Camera camera = ReflectionHelpers.getField(source, "camera");
            Object size = ReflectionHelpers.getField(source, "previewSize");
            if (camera == null || size == null) {
                return;
            }
            int width = ReflectionHelpers.callInstanceMethod(size, "getWidth");
            int height = ReflectionHelpers.callInstanceMethod(size, "getHeight");
            shadowOf(camera).invokePreviewCallback(frame(barcode, width, height));
            nextFrameAt = SystemClock.uptimeMillis() + 100;
        }
    }

    /** An NV21 frame: white, with the QR code's modules black in the middle. */
    static byte[] frame(String text, int width, int height) throws Exception {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    nv21[(y + top) * width + x + left] = 0;
                }
            }
        }
        return nv21;
    }

    // ------------------------------------------------------------------ script

    /** Fails unless the screen shows each part. */
    static void assertShows(String screen, String... parts) {
        for (String part : parts) {
            org.junit.Assert.assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    /** Runs every line of a script, returning the screen after the last. */
    public String script(String text) throws Exception {
        String out = screen();
        for (String line : text.split("\n")) {
            out = exec(line);
        }
        return out;
    }

    /** Runs one script line and returns the screen after it. */
    public String exec(String line) throws Exception {
        line = line.trim().replace("${port}", String.valueOf(port));
        if (line.isEmpty() || line.startsWith("#")) {
            return screen();
        }
        if (current() == null) {
            throw new ScriptException("the app is closed");
        }
        try {
            act(line);
        } catch (ScriptException e) {
            throw e;
        } catch (RuntimeException e) {
            crash(current() == null ? "app" : current().getClass().getSimpleName(), e);
        }
        return screen();
    }

    private void act(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String cmd = parts[0];
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (cmd) {
            case "tap":
                tap(arg);
                break;
            case "keys":
                keys(arg);
                break;
            case "type":
                type(arg);
                break;
            case "pick":
                pick(arg);
                break;
            case "back":
                back();
                break;
            case "menu":
                menu(arg);
                break;
            case "sign": // a stroke across the open signature pad
                for (Dialog d : dialogs()) {
                    for (com.dranodex.signature.SignatureView pad : find(d.getWindow().getDecorView(), com.dranodex.signature.SignatureView.class)) {
                        long t = SystemClock.uptimeMillis();
                        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
                        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
                        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 40, 0));
                    }
                }
                break;
            case "wait":
                settle(Long.parseLong(arg));
                return;
            case "card":
                if (arg.equals("remove")) {
                    reader.remove();
                } else {
                    reader.present(CardReaderDevice.Card.parse(arg));
                }
                break;
            case "firmware": // the build date (yyMMdd) of the firmware the reader runs
                reader.runFirmware(arg);
                break;
            case "barcode":
                barcode = arg.isEmpty() ? null : arg;
                nextFrameAt = 0;
                break;
            case "nfc":
                if (nfc != null) {
                    nfc.tap(this, arg);
                    break;
                }
                String[] card = arg.split(",", 2);
                if (!card[0].matches("([0-9A-Fa-f]{2})+")) {
                    throw new ScriptException("nfc takes TAGID[,CARDNO] with the tag id in hex: " + line);
                }
                byte[] id = new byte[card[0].length() / 2];
                for (int b = 0; b < id.length; b++) {
                    id[b] = (byte) Integer.parseInt(card[0].substring(2 * b, 2 * b + 2), 16);
                }
                deliver(card.length > 1 ? payon().issue(id, card[1].trim()) : new MifareTag(id));
                break;
            case "view":
                startOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "server": // a fault switch of the payment server stand-in, e.g. server withheldEots=1
                try {
                    PaymentServer.class.getField(arg.split("=")[0].trim()).setInt(server, Integer.parseInt(arg.split("=")[1].trim()));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new ScriptException("server takes a fault switch and a count, e.g. server withheldEots=1: " + line);
                }
                break;
            default:
                throw new ScriptException("unknown script line: " + line);
        }
        settle(SETTLE_MS);
    }

    /** The dialogs open over the foreground activity, oldest first (those of activities below are hidden). */
    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && (owner == current() || !(owner instanceof Activity))) {
                open.add(d);
            }
        }
        return open;
    }

    /** The windows a user sees, top first: open dialogs, then the foreground activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<View>();
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** The window a touch reaches: the top dialog while one shows, else the foreground activity. */
    private View touched() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** "nothing to tap: 1007", naming the dialog that takes the touch while one shows. */
    private ScriptException nothingTo(String what, String target) {
        Dialog dialog = topDialog();
        return new ScriptException("nothing to " + what + (dialog == null ? "" : " in "
                + dialog.getClass().getSimpleName() + ", which covers the screen") + ": " + target);
    }

    private void tap(String target) throws Exception {
        View view = null;
        String within = null;
        int slash = target.indexOf('/');
        if (slash > 0 && rowIdOf(target.substring(0, slash)) != null) {
            within = target.substring(0, slash);
            target = target.substring(slash + 1);
        }
        View root = touched();
        if (within != null) {
            root = findRow(root, rowIdOf(within));
        }
        if (root != null) {
            view = findView(root, target);
        }
        if (view == null) {
            throw nothingTo("tap", target);
        }
        click(view);
    }

    private Integer rowIdOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            int id = app.getResources().getIdentifier(s, "id", app.getPackageName());
            return id == 0 ? null : id;
        }
    }

    /** A shown view by view id, by InputFormActivity row id (its value), or by its text. */
    private View findView(View root, String target) {
        Integer id = rowIdOf(target);
        if (id != null) {
            for (View v : shown(root)) {
                if (v.getId() == id) {
                    return v;
                }
            }
            View row = findRow(root, id);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
                return ((ViewGroup) row).getChildAt(1);
            }
        }
        View partial = null;
        for (View v : shown(root)) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString().trim();
                if (text.equals(target)) {
                    return v;
                }
                if (partial == null && text.contains(target)) {
                    partial = v;
                }
            }
        }
        return partial;
    }

    /** Clicks a view the way a finger does: the view or its nearest clickable parent, or a list row. */
    private void click(View view) {
        if (view instanceof EditText) {
            view.requestFocus();
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners() || v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private void keys(String keys) throws Exception {
        int i = 0;
        while (i < keys.length()) {
            char c = keys.charAt(i);
            String key;
            if (c == '[') {
                int end = keys.indexOf(']', i);
                key = keys.substring(i + 1, end);
                i = end + 1;
            } else if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else {
                key = String.valueOf(c);
                i++;
            }
            int times = 1;
            if (key.contains("*")) {
                times = Integer.parseInt(key.substring(key.indexOf('*') + 1));
                key = key.substring(0, key.indexOf('*'));
            }
            for (int n = 0; n < times; n++) {
                press(key);
                settle(STEP_MS * 5);
            }
        }
    }

    private void press(String key) {
        int k = Arrays.asList(KEY_NAMES).indexOf(key);
        if (k < 0) {
            throw new ScriptException("no such key: " + key);
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            // A dialog takes the touches: its own pad's digits by their text, correction and enter by theirs.
            String text = key.equals("del") ? "정정" : key.equals("enter") ? "입력" : key;
            for (View v : shown(dialog.getWindow().getDecorView())) {
                if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
                    click(v);
                    return;
                }
            }
            throw new ScriptException(dialog.getClass().getSimpleName() + " covers the keypad, which gets no [" + key + "]");
        }
        if (current() instanceof InputFormActivity) {
            for (View v : shown(current().getWindow().getDecorView())) {
                if (v instanceof Button && v.getTag() instanceof Integer && (Integer) v.getTag() == KEY_TAGS[k]
                        && v.getId() >= 11000 && v.getId() <= 11014) {
                    click(v);
                    return;
                }
            }
        }
        // No keypad on screen: the device's own keyboard.
        View focus = current().getCurrentFocus();
        int code = key.equals("enter") ? KeyEvent.KEYCODE_ENTER : key.equals("del") ? KeyEvent.KEYCODE_DEL
                : key.equals("exit") ? KeyEvent.KEYCODE_ESCAPE : KeyEvent.KEYCODE_0 + (key.charAt(0) - '0');
        for (int n = 0; n < (key.length() > 1 && Character.isDigit(key.charAt(0)) ? key.length() : 1); n++) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, code);
                if (focus != null) {
                    focus.dispatchKeyEvent(event);
                } else {
                    current().dispatchKeyEvent(event);
                }
            }
        }
    }

    private void type(String text) {
        EditText field = null;
        for (View root : windows()) {
            for (View v : shown(root)) {
                if (v instanceof EditText && (field == null || v.isFocused())) {
                    field = (EditText) v;
                }
            }
            if (field != null) {
                break;
            }
        }
        if (field == null) {
            throw new ScriptException("no text field to type into");
        }
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.getText().length());
    }

    private void pick(String text) throws Exception {
        View root = touched();
        for (View v : shown(root)) {
            if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                Adapter adapter = list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (itemText(list, i).contains(text)) {
                        View row = adapter.getView(i, null, list);
                        list.performItemClick(row, i, adapter.getItemId(i));
                        return;
                    }
                }
            } else if (v instanceof com.a.j) {
                Object[] items = wheelItems((com.a.j) v);
                for (int i = 0; i < items.length; i++) {
                    if (String.valueOf(items[i]).equals(text)) {
                        ((com.a.j) v).setCurrentItem(i);
                        return;
                    }
                }
            }
        }
        View view = findView(root, text);
        if (view != null) {
            click(view);
            return;
        }
        throw nothingTo("pick", text);
    }

    /** Picks an item of the foreground screen's options menu by its title, as its overflow menu offers it. */
    private void menu(String title) {
        Activity top = current();
        RoboMenu menu = new RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        top.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled() && String.valueOf(item.getTitle()).contains(title)) {
                top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new ScriptException("no options-menu item: " + title);
    }

    private void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
    }

    // ------------------------------------------------------------------ the screen

    /** The foreground activity, its title, the visible rows with their view ids, and any open dialog. */
    public String screen() throws Exception {
        return screen(true);
    }

    /** The screen; unless consume, the toasts, prints and notes it shows are shown again next time. */
    private String screen(boolean consume) throws Exception {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        if (top == null) {
            return "(no activity: the app has closed)\n";
        }
        out.append("== ").append(top.getClass().getSimpleName());
        String title = title(top);
        if (title != null && !title.isEmpty()) {
            out.append(" \"").append(title).append('"');
        }
        out.append('\n');
        Map<View, String> rows = rows(top);
        describe(top.getWindow().getDecorView(), rows, out, "  ");
        for (Dialog d : dialogs()) {
            out.append("  -- dialog ").append(d.getClass().getSimpleName()).append('\n');
            describe(d.getWindow().getDecorView(), rows, out, "     ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.append("  -- toast \"").append(toast).append("\"\n");
            lastToast = consume ? toast : lastToast;
        }
        List<String> printed = com.b.a.a.b.printed;
        synchronized (printed) {
            for (int i = printedShown; i < printed.size(); i++) {
                out.append("  -- printed \"").append(printed.get(i)).append("\"\n");
            }
            printedShown = consume ? printed.size() : printedShown;
        }
        synchronized (reader.printed) {
            for (int i = readerPrintedShown; i < reader.printed.size(); i++) {
                out.append("  -- printed by the reader \"").append(reader.printed.get(i)).append("\"\n");
            }
            readerPrintedShown = consume ? reader.printed.size() : readerPrintedShown;
        }
        for (String note : notes) {
            out.append("  ").append(note).append('\n');
        }
        if (consume) {
            notes.clear();
        }
        return out.toString();
    }

    private static String title(Activity activity) {
        if (activity instanceof NavigableActivity) {
            TextView view = ReflectionHelpers.getField(activity, "titleView");
            return view == null ? null : view.getText().toString();
        }
        return activity.getTitle() == null ? null : activity.getTitle().toString();
    }

    /** InputFormActivity's rows (input, combo, message), each named by its row id and kind. */
    private static Map<View, String> rows(Activity activity) {
        Map<View, String> rows = new HashMap<View, String>();
        if (!(activity instanceof InputFormActivity)) {
            return rows;
        }
        Map<Integer, String> kinds = new HashMap<Integer, String>();
        List<?> inputs = ReflectionHelpers.getField(activity, "inputItems");
        for (Object o : inputs == null ? new ArrayList<Object>() : inputs) {
            Object item = ReflectionHelpers.callInstanceMethod(o, "getInputItem");
            kinds.put((Integer) ReflectionHelpers.callInstanceMethod(item, "getId"), "input");
        }
        List<?> combos = ReflectionHelpers.getField(activity, "comboItems");
        for (Object o : combos == null ? new ArrayList<Object>() : combos) {
            Object item = ReflectionHelpers.callInstanceMethod(o, "getComboItem");
            int selected = ReflectionHelpers.getField(o, "selected");
            kinds.put((Integer) ReflectionHelpers.callInstanceMethod(item, "getValue"), "combo#" + selected);
        }
        List<?> entries = ReflectionHelpers.getField(activity, "layoutEntries");
        for (Object e : entries == null ? new ArrayList<Object>() : entries) {
            int id = ReflectionHelpers.callInstanceMethod(e, "getValue");
            View layout = ReflectionHelpers.callInstanceMethod(e, "getLayout");
            String kind = kinds.containsKey(id) ? kinds.get(id) : "message";
            rows.put(layout, id + " " + kind);
        }
        return rows;
    }

    private View findRow(View root, int id) {
        if (current() == null) {
            return null;
        }
        for (Map.Entry<View, String> e : rows(current()).entrySet()) {
            if (e.getValue().startsWith(id + " ") && isShown(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    private void describe(View view, Map<View, String> rows, StringBuilder out, String indent) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (rows.containsKey(view)) {
            describeRow((ViewGroup) view, rows.get(view), out, indent);
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            out.append(indent).append(id(view)).append("list:\n");
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append(indent).append("  - ").append(itemText(list, i)).append('\n');
            }
            return;
        }
        if (view instanceof com.a.j) {
            Object[] items = wheelItems((com.a.j) view);
            out.append(indent).append(id(view)).append("wheel:");
            for (int i = 0; i < items.length; i++) {
                out.append(i == ((com.a.j) view).getCurrentItem() ? " [" + items[i] + "]" : " " + items[i]);
            }
            out.append('\n');
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (isKeypad(group)) {
                out.append(indent).append("keypad: 1 2 3 [del] 4 5 6 [exit] 7 8 9 [enter] [00] 0 [000]\n");
                return;
            }
            if (group.getChildCount() == 2 && group.getChildAt(0) instanceof Button && group.getChildAt(1) instanceof TextView
                    && ((TextView) group.getChildAt(1)).getText().toString().matches("\\d+")) {
                // A MenuActivity row: the button and its number.
                out.append(indent).append(((TextView) group.getChildAt(1)).getText()).append(". button \"")
                        .append(((Button) group.getChildAt(0)).getText()).append("\"\n");
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), rows, out, indent);
            }
            return;
        }
        String kind = view instanceof EditText ? "input" : view instanceof Button ? "button" : view instanceof TextView ? "text" : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace("\n", " / ").trim() : "";
        if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            out.append(indent).append(id(view)).append(view.isFocused() ? "input* \"" : "input \"").append(text).append('"')
                    .append(hint == null ? "" : " (hint \"" + hint + "\")").append('\n');
            return;
        }
        if (!text.isEmpty()) {
            out.append(indent).append(id(view)).append(kind).append(" \"").append(text).append("\"\n");
        } else if (view.getId() != View.NO_ID && (view.hasOnClickListeners() || kind != null)) {
            String bg = background(view);
            out.append(indent).append(id(view)).append(kind == null ? view.getClass().getSimpleName() : kind)
                    .append(bg == null ? "" : " (" + bg + ")").append('\n');
        }
    }

    /** One InputFormActivity row; "input*" marks the field the keypad types into. */
    private void describeRow(ViewGroup row, String kind, StringBuilder out, String indent) {
        List<String> texts = new ArrayList<String>();
        for (View v : shown(row)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString().replace("\n", " / "));
            }
        }
        String[] idKind = kind.split(" ");
        out.append(indent).append('#').append(idKind[0]).append(' ');
        if (idKind[1].startsWith("combo#")) {
            int selected = Integer.parseInt(idKind[1].substring(6));
            out.append("combo \"").append(texts.isEmpty() ? "" : texts.get(0)).append("\":");
            for (int i = 1; i < texts.size(); i++) {
                out.append(i == selected ? " (x) " : " ( ) ").append(texts.get(i));
            }
        } else if (idKind[1].equals("input")) {
            Integer focused = ReflectionHelpers.getField(current(), "focusedId");
            out.append(focused != null && focused == Integer.parseInt(idKind[0]) ? "input* \"" : "input \"").append(texts.isEmpty() ? "" : texts.get(0)).append("\" = \"")
                    .append(texts.size() > 1 ? texts.get(1) : "").append('"');
        } else {
            out.append("text \"").append(String.join(" ", texts)).append('"');
        }
        out.append('\n');
    }

    private boolean isKeypad(ViewGroup group) {
        if (group.getChildCount() != KEY_NAMES.length) {
            return false;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            int id = group.getChildAt(i).getId();
            if (id < 11000 || id > 11014) {
                return false;
            }
        }
        return true;
    }

    private String id(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return "";
        }
        if ((id >>> 24) == 0x7f) {
            try {
                return "[" + app.getResources().getResourceEntryName(id) + "] ";
            } catch (Exception e) {
                // not one of the app's resources
            }
        }
        if ((id >>> 24) != 0) {
            return "";
        }
        return "[" + id + "] ";
    }

    private String background(View view) {
        if (view.getBackground() == null) {
            return null;
        }
        int res = ((ShadowDrawable) org.robolectric.shadow.api.Shadow.extract(view.getBackground())).getCreatedFromResId();
        if (res <= 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(res);
        } catch (Exception e) {
            return null;
        }
    }

    private static String itemText(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (View v : shown(row)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                if (text.length() > 0) {
                    text.append(" | ");
                }
                text.append(((TextView) v).getText().toString().replace("\n", " / "));
            }
        }
        if (text.length() == 0 && list.getAdapter().getItem(position) != null) {
            text.append(list.getAdapter().getItem(position));
        }
        return text.toString();
    }

    private static Object[] wheelItems(com.a.j wheel) {
        Object adapter = ReflectionHelpers.getField(wheel, "adapter");
        return adapter == null ? new Object[0] : (Object[]) ReflectionHelpers.getField(adapter, "items");
    }

    private static boolean isShown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The view and every descendant that is visible, in drawing order. */
    private static List<View> shown(View root) {
        List<View> out = new ArrayList<View>();
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(shown(group.getChildAt(i)));
            }
        }
        return out;
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        for (View v : shown(root)) {
            if (type.isInstance(v)) {
                out.add(type.cast(v));
            }
        }
        return out;
    }
}

/*
 * Robolectric tests that drive MainActivity end to end. Each test launches it with a main or share
 * intent, feeds it a scan through handleResult, clicks its buttons and checks the intents it
 * starts. The last test runs a node relay on a free local port and points the relay.url system
 * property at it. A socket.io client then plays the computer and checks that the scanned id and
 * the shared text arrive together.
 */
package com.jaltetro.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An http(s) address, so the browser button can put it in a view intent's data.
     */
    private static final String LINK = "https://example.org/page";

    /** Starts the scanner as the manifest does and waits until dm7 has the camera running. */
    private static ActivityController<MainActivity> start(Intent intent) {
        // setup() runs create, start and resume. Every known looper is then idled, and the main
        // looper once more, so work posted back to it by the others runs before the controller is
        // returned.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Built the way another app shares plain text; launching with it selects the device-to-PC
     * mode, as the help test shows.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * getNextStartedActivity consumes the intent and returns null if nothing was started, so
     * callers that dereference it fail at once.
     */
    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scannedLinkIsSharedAndOpenedInBrowser() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        // Only the text is given; raw bytes, points and format stay null.
        activity.handleResult(new Result(LINK, null, null, null));

        // The share button wraps the send intent in a chooser, so the real intent sits in
        // EXTRA_INTENT.
        Intent chooser = clickAndGetStarted(activity, R.id.sharebutton);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));

        Intent view = clickAndGetStarted(activity, R.id.browserbutton);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());

        // Plain text is no link: with no activity to view it, the browser button must not crash.
        MainActivity plain = start(new Intent(Intent.ACTION_MAIN)).get();
        // With checking on, startActivity throws when no activity resolves the intent, so this
        // click passes only if the browser button handles that case.
        shadowOf(plain.getApplication()).checkActivities(true);
        plain.handleResult(new Result("hello", null, null, null));
        plain.findViewById(R.id.browserbutton).performClick();
    }

    @Test
    public void pauseTakesLinkButtonsAwayAndIsHarmlessWithoutScan() {
        ActivityController<MainActivity> scanned = start(new Intent(Intent.ACTION_MAIN));
        scanned.get().handleResult(new Result(LINK, null, null, null));
        // A null from findViewById means the buttons are removed from the layout, not just hidden.
        scanned.pause();
        assertNull(scanned.get().findViewById(R.id.sharebutton));
        assertNull(scanned.get().findViewById(R.id.browserbutton));

        // A fresh activity paused with no scan must not fail on buttons it never added.
        start(new Intent(Intent.ACTION_MAIN)).pause();
    }

    @Test
    public void helpButtonOpensTheHelpOfEachMode() {
        assertHelp(new Intent(Intent.ACTION_MAIN), PcToDevice.class);
        assertHelp(share("hello"), DeviceToPCActivity.class);
    }

    private static void assertHelp(Intent launch, Class<? extends Activity> help) {
        // The help button starts an explicit intent, so the component names the help class.
        Intent started = clickAndGetStarted(start(launch).get(), R.id.helpbutton);
        assertEquals(help.getName(), started.getComponent().getClassName());
        // The help screen is built from that intent; its content root must start with a TextView.
        Activity screen = Robolectric.buildActivity(help, started).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof TextView);
    }

    @Test
    public void sharedTextIsRelayedUnderScannedId() throws Exception {
        int port;
        // Port 0 makes the OS choose a free port, which is released before the relay binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // stderr is merged into stdout so the read below sees the relay's first line either way.
        Process relay = new ProcessBuilder("node", "stubs/relay/server.js", String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            // Blocks until the relay prints, which serves as the sign that it is listening.
            new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine();
            String url = "http://127.0.0.1:" + port;
            // Set before the activity starts so it connects to this relay.
            System.setProperty("relay.url", url);

            IO.Options options = new IO.Options();
            // forceNew gives this client its own connection rather than sharing a manager for the
            // same URL.
            options.forceNew = true;
            Socket computer = IO.socket(url, options);
            final BlockingQueue<Object> received = new ArrayBlockingQueue<>(4);
            computer.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                public void call(Object... args) {
                    received.add("connected");
                }
            }).on("idsocket", new Emitter.Listener() {
                public void call(Object... args) {
                    received.add(args[0]);
                }
            });
            computer.connect();
            // poll returns null after the timeout, so a missing event fails the assertion instead
            // of hanging.
            assertEquals("connected", received.poll(10, TimeUnit.SECONDS));

            start(share("hello")).get().handleResult(new Result("ab12", null, null, null));
            // The relay should emit the id and text joined by a bar: "ab12" and "hello" give
            // "ab12|hello".
            assertEquals("ab12|hello", received.poll(10, TimeUnit.SECONDS));
            computer.disconnect();
        } finally {
            // In finally so the node process ends even when an assertion fails.
            relay.destroy();
        }
    }
}

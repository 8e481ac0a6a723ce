/*
 * A JUnit rule shared by the podcast screens' tests. before() starts an HttpServer on a free
 * loopback port serving stubs/server, installs a default ProxySelector that sends port 8089 to it,
 * mounts external storage and registers binders for the two audio services. service() keeps one
 * instance per service class; hand(), runFor() and runUntil() deliver started intents to those
 * instances and pump the main looper. Other helpers open screens through the launcher, choose
 * long-press entries and read texts. after() destroys screens and services, clears the static
 * cache map and playlist slots, stops the server and restores the system proxies.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the podcast sections' tests share. The stand-in's files (stubs/server) are served on a loopback
 * port of the test's own, reached as a proxy for the address the sample data names (127.0.0.1:8089),
 * so no other run's server is in the way. Binding AudioService or AudioCacheService hands out one real
 * instance of each, and each intent the screens start reaches the service it names as the system would
 * hand it over (Robolectric starts none). External storage is mounted.
 */
class PodcastTestRig extends ExternalResource {
    /**
     * Package prefix used to build the intent actions and extra keys.
     */
    static final String P = "com.mivorio.dev626263.app690063.";
    static final String HOST = "http://127.0.0.1:8089/";
    /**
     * Captured at class load so after() can restore the default selector.
     */
    private static final ProxySelector SYSTEM_PROXIES = ProxySelector.getDefault();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; hand() replaces it when an IntentService has stopped
     * itself or after a cancel.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id last given to each instance, compared with the id it passed to stopSelf.
     */
    private final Map<Service, Integer> lastIds = new HashMap<>();
    /**
     * Intents delivered so far, in order; read by lastStarted() and by the tests.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Screens opened, in order; close() pops the last one and after() destroys the rest.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * A cached pool, so an exchange blocked on hold does not stop other requests from being
     * served.
     */
    private final ExecutorService exchanges = Executors.newCachedThreadPool();
    /** While hold is closed a served file stops half way; while down the host has no files */
    volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Read on every request on the server's threads while the test thread sets it, hence volatile.
     */
    volatile boolean down;
    HttpServer server;
    /**
     * Shared by all services, so each start gets a new, rising id.
     */
    private int startId;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer s = server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", exchange -> {
            // While down, files are looked up under "none", so every request gets a 404.
            File f = new File(down ? "none" : "stubs/server", exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", f.getName().endsWith(".wav") ? "audio/wav" : "text/html");
            // A length of -1 means no body, which covers every 404; otherwise the exact file
            // length is sent.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            // The first half is sent and flushed before waiting on hold. For 4801 bytes that is
            // 2400 now and 2401 after the latch opens; an open latch (count 0) lets everything
            // through at once.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // An interrupt becomes an IOException, which fails that exchange.
                throw new IOException(e);
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        s.setExecutor(exchanges);
        s.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only port 8089 goes through the local server, as an HTTP proxy; other URIs
                // connect directly. The request path still names the file.
                return Collections.singletonList(uri.getPort() == 8089 ? new Proxy(Proxy.Type.HTTP, s.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each action's binding intent gets the rig's own instance's binder, so bound and started
        // use of a service share one object.
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            Class<? extends Service> c = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, c),
                    new ComponentName(app, c), service(c).onBind(null));
        }
    }

    @Override
    protected void after() {
        // Releases any exchange waiting on the latch so its thread can finish.
        hold.countDown();
        // The broadcast manager, the cache maps and the playlist slots are static: leave none of this test's in them
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        // Clearing these static slots keeps one test's cache and playlists out of the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast27088_PlaylistManager.setCurrentPlaylist(null);
        Podcast27089_PlaylistManager.setCurrentPlaylist(null);
        Podcast27090_PlaylistManager.setSharedPlaylist(null);
        Podcast27091_PlaylistManager.setCurrentPlaylist(null);
        Podcast27094_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) server.stop(0);
        exchanges.shutdown();
        ProxySelector.setDefault(SYSTEM_PROXIES);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> c) {
        // Built and created only once per class; later calls return the same instance.
        if (!services.containsKey(c)) services.put(c, Robolectric.buildService(c).create());
        return (T) services.get(c).get();
    }

    AudioService audio() {
        return service(AudioService.class);
    }

    AudioCacheService cache() {
        return service(AudioCacheService.class);
    }

    /** Hands the intent to the service it names, as the system would. */
    void hand(Intent i) throws Exception {
        started.add(i);
        Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
        Service s = service(c);
        // An IntentService whose stopSelf id equals its last start id has stopped itself after its
        // last intent.
        if (s instanceof IntentService && lastIds.containsKey(s) && shadowOf(s).getStopSelfId() == lastIds.get(s)) {
            // an IntentService that stopped itself after its last intent is gone: a new one takes this
            services.remove(c).destroy();
            s = service(c);
        }
        // Recorded before onStartCommand, so a stopSelf made during the call can be matched on the
        // next delivery.
        lastIds.put(s, ++startId);
        s.onStartCommand(i, 0, startId);
        // a cancel stops the service (stopSelf), so the next start makes a new one
        if (i.getAction() != null && i.getAction().endsWith(".action.CANCEL")) services.remove(c).destroy();
    }

    /** Hands each started service its intents and runs the main looper, until done holds; fails after 20 s. */
    void runUntil(BooleanSupplier done) throws Exception {
        // Fails after 20 s, listing the delivered intents.
        if (!runFor(20000, done)) fail("timed out; started " + started);
    }

    /** The same for at most ms; true once done holds. */
    boolean runFor(long ms, BooleanSupplier done) throws Exception {
        // Sleeps 5 ms between passes. done is tested after each pass, and false is returned once
        // the time runs out.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // only the intents started before this pass: one that a handed service starts waits for the next
            List<Intent> pending = new ArrayList<>();
            // Drains the queue first, so intents started while these are being handed wait for the
            // next pass.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) pending.add(i);
            for (Intent i : pending) hand(i);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** The last started intent of that action (after the package name), or null. */
    Intent lastStarted(String action) {
        for (int i = started.size() - 1; i >= 0; i--) {
            // Searches backwards, so the most recent match wins.
            if ((P + action).equals(started.get(i).getAction())) return started.get(i);
        }
        return null;
    }

    <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() takes the screen through create, start and resume; the controller is kept for
        // close() and after().
        ActivityController<T> screen = Robolectric.buildActivity(c, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The screen the given one started last. */
    <T extends Activity> T next(Activity from, Class<T> c) {
        // Opens the intent the given screen started last.
        return start(c, shadowOf(from).getNextStartedActivity());
    }

    /** The section as the launcher opens it. */
    <T extends Activity> T launch(Class<T> section) {
        HomeActivity home = start(HomeActivity.class, null);
        // The section's position in HomeActivity is the index of its class name in the string
        // array; that row is clicked.
        int i = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(section.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, i, i);
        return next(home, section);
    }

    /** Closes the screen opened last. */
    void close() {
        // Removes and destroys the most recently opened screen.
        screens.remove(screens.size() - 1).pause().stop().destroy();
    }

    void playMode(String mode) {
        // commit() writes synchronously, so the screens see the mode at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Says yes to what setting a sound asks: its dialog, the system's write-settings screen and the storage permission. */
    void allowSettingASound(Activity list, int requestCode) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the app's check on return passes.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        // The app must then ask for the storage permission with the given request code.
        assertEquals(requestCode, shadowOf(list).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants the permission in the shadow and delivers the granted result, as the system
        // dialog would.
        list.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Each tap on the list's repeat indicator moves to the next mode, says so and keeps it. */
    void assertRepeatCycles(Activity list) {
        // Starting from OFF, three taps go to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getPlaylist().repeatMode);
            // The mode is stored as its enum name under REPEAT_MODE in the preferences file named
            // after P plus SoundBoardActivity.
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
    }

    /** Dates the list saved in that file back to timestamp. */
    void setSavedAt(String file, long timestamp) throws Exception {
        File saved = new File(app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Only the timestamp field is replaced; the rest of the saved JSON is written back as it
        // was.
        Files.write(saved.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    static void idle(long ms) {
        // Advances the looper clock by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** The row at that position, the list laid out tall enough for all of them. */
    static View row(Activity list, int position) {
        RecyclerView rows = rows(list);
        // Exact measure and layout at 480 by 3000 px give the recycler room to bind a holder for
        // every row, so the lookup below finds rows at any position.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 3000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of that view; "" while it is not shown. */
    static String text(View root, int id) {
        View v = root.findViewById(id);
        // Gives "" while the view is not VISIBLE.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    static String text(Activity a, int id) {
        // Searches from the decor view, so views anywhere in the window are found, the toolbar
        // included.
        return text(a.getWindow().getDecorView(), id);
    }

    static MenuItem option(Activity a, int id) {
        // Returns the toolbar's own menu item, so action-view state such as the refresh spinner
        // can be read.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The first entry of the view's long-press menu that matches, or null. */
    static MenuItem entry(Activity a, View view, Predicate<MenuItem> which) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // createContextMenu fills the menu as a long press on the view would.
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (which.test(menu.getItem(i))) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the entry of that title from the view's long-press menu. */
    static void choose(Activity a, View view, int title) {
        // Matches on the title text of the string resource.
        MenuItem item = entry(a, view, i -> i.getTitle().equals(a.getString(title)));
        assertNotNull(a.getString(title) + " not offered", item);
        // Hands the chosen item to the activity, as the system does after a tap on a context menu
        // entry.
        a.onContextItemSelected(item);
    }
}

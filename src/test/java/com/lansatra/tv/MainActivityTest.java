/*
 * Robolectric tests that start MainActivity through the leanback launch intent and check region
 * choice, fallback between two receiver pages, the error countdown, the update check, download and
 * install, the chat toggle and the exit dialog. Each test calls launch first and then moves the
 * main looper forward in virtual time with idle, so 20-second timeouts run at once. Update checks
 * reach a real local HTTP server, so awaitUpdateCheck waits in wall-clock time before idling the
 * looper. The static answers map and asked set are shared with the server threads and are cleared
 * before each test.
 */
package com.lansatra.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the real MainActivity, launched as the manifest declares it, through each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Receiver page bases: a saved region of "ru" loads RU first and falls back to GLOBAL, and
     * "default" loads GLOBAL.
     */
    private static final String RU = "https://receiver-ru.example/overlay/tv";
    private static final String GLOBAL = "https://receiver-global.example/overlay/tv";
    /**
     * Version endpoints as the local server sees them, with the host in front of the path by the
     * stream handler below.
     */
    private static final String VERSION_RU = "/receiver-ru.example/api/android-tv/version";
    private static final String VERSION_GLOBAL = "/receiver-global.example/api/android-tv/version";
    /**
     * Offered in the version reply and expected as the URI of the enqueued download.
     */
    private static final String APK_URL = "https://receiver-ru.example/spr-tv.apk";

    /** Bodies that the local server answers by "/host/path"; anything else is a 404. */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Every path the local server was asked for, so tests can wait for the update check and see
     * which servers it contacted.
     */
    private static final Set<String> asked = ConcurrentHashMap.newKeySet();

    /**
     * Kept so the exit test can drive the lifecycle through to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Every https URL of the app goes to a server on 127.0.0.1, its host put in front of the path. */
    @BeforeClass
    public static void serveHttpsLocally() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            // A path with no entry in answers gets an empty body, which the next line turns into a
            // 404.
            byte[] body = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // The factory can be set only once per JVM, so it is installed once per class. Returning
        // null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://127.0.0.1:" + port + "/" + url.getHost() + url.getPath()).openConnection();
            }
        });
    }

    @Before
    public void reset() {
        // The server and URL factory live for the whole class, so only these records are reset
        // between tests.
        answers.clear();
        asked.clear();
    }

    /**
     * With a null savedRegion nothing is written, which leads to the region dialog on first
     * launch.
     */
    private void launch(String savedRegion) {
        Context context = RuntimeEnvironment.getApplication();
        if (savedRegion != null) {
            // commit writes synchronously, so the region is stored before the activity reads it
            // during create.
            context.getSharedPreferences("spr_tv_prefs", Context.MODE_PRIVATE).edit()
                    .putString("region", savedRegion).commit();
        }
        // Resolving the leanback launch entry makes the test fail if the manifest does not route
        // TV launches to MainActivity.
        Intent launch = context.getPackageManager().getLeanbackLaunchIntentForPackage("com.lansatra.tv");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock and runs every task posted up to that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Calls the client's callback directly, as the WebView would, then runs whatever it posted for
     * now.
     */
    private void finish(String url) {
        client().onPageFinished(webView, url);
        idle(0);
    }

    /**
     * mainFrame lets a test tell a page failure apart from a subresource failure.
     */
    private void fail(String url, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        client().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        idle(0);
    }

    private boolean press(int keyCode) {
        // The handled flag comes from ACTION_DOWN only; ACTION_UP is sent so the activity sees a
        // full key press.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(0);
        return handled;
    }

    private AlertDialog dialog(String title) {
        // savedRegionLoadsWithoutDialog relies on this being null when the current test has shown
        // no dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    /** Waits, with a bound, until the update check asked these paths and posted what it found. */
    private void awaitUpdateCheck(String... paths) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, and does not fail on timeout; later
        // assertions do. The extra 300 ms gives the result time to be posted, and idle then runs
        // it on the main thread.
        for (int i = 0; i < 500 && !asked.containsAll(Arrays.asList(paths)); i++) Thread.sleep(20);
        Thread.sleep(300);
        idle(0);
    }

    // Region choice at start.

    @Test
    public void firstLaunchAsksRegionThenSavesItAndLoadsItsServer() {
        launch(null);
        AlertDialog dialog = dialog("Откуда вы смотрите?");
        // The region has to be chosen; the dialog cannot be dismissed.
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing loads until a region is picked.
        assertNull(loaded());

        // The positive button picks the "ru" region.
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(RU, loaded());
        assertEquals("ru", activity.getSharedPreferences("spr_tv_prefs", Context.MODE_PRIVATE)
                .getString("region", null));
    }

    @Test
    public void savedRegionLoadsWithoutDialog() {
        launch("default");
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(GLOBAL, loaded());
    }

    // Receiver page with fallback.

    @Test
    public void mainFrameErrorOfCurrentPageMovesToNextBaseAndOtherEventsChangeNothing() {
        launch("ru");
        // A subresource error is expected to be ignored.
        fail(RU + "/app.js", false);
        // A main-frame error for a URL other than the current page is expected to be ignored.
        fail(GLOBAL, true);
        // A finish for a page that is not current must neither switch pages nor hide the splash.
        finish(GLOBAL);
        idle(300);
        assertEquals(RU, loaded());
        assertEquals(View.VISIBLE, visibility(R.id.splash_overlay));

        // Only a main-frame error of the page being loaded moves on to the next base, and no error
        // screen appears while a base is left.
        fail(RU, true);

        assertEquals(GLOBAL, loaded());
        assertEquals(View.GONE, visibility(R.id.error_overlay));
    }

    @Test
    public void loadWithoutFinishTimesOutAfterTwentySeconds() {
        launch("ru");
        // At 19 s RU is still current. The next second reaches the 20 s timeout, which moves to
        // GLOBAL.
        idle(19_000);
        assertEquals(RU, loaded());
        idle(1_000);
        assertEquals(GLOBAL, loaded());
    }

    @Test
    public void finishOfWwwVariantHidesSplashAfterFadeAndCancelsTimeout() {
        launch("ru");
        View splash = activity.findViewById(R.id.splash_overlay);
        client().onPageFinished(webView, "https://www.receiver-ru.example/overlay/tv?room=1");
        // The splash stays visible while its 300 ms fade runs and is hidden when the fade ends.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(300, splash.getAnimation().getDuration());
        idle(300);
        assertEquals(View.GONE, splash.getVisibility());
        // A full timeout period later RU is still loaded, so the finish cancelled the timeout.
        idle(20_000);
        assertEquals(RU, loaded());
    }

    // Error screen and retry.

    @Test
    public void lastFailureCountsDownFromFiveToOneThenRetriesFirstBase() {
        launch("ru");
        // Failing both bases shows the error screen in place of the splash.
        fail(RU, true);
        fail(GLOBAL, true);
        // The WebView still reports the failed page as finished; that must not end the retry.
        finish(GLOBAL);

        assertEquals(View.VISIBLE, visibility(R.id.error_overlay));
        assertEquals(View.GONE, visibility(R.id.splash_overlay));
        assertEquals("Повторная попытка через 5с...", text(R.id.error_retry_text));
        // Four seconds into the countdown the text reads 1s and GLOBAL is still loaded; at 5 s the
        // first base, RU, is retried.
        idle(4_000);
        assertEquals("Повторная попытка через 1с...", text(R.id.error_retry_text));
        assertEquals(GLOBAL, loaded());
        idle(1_000);
        assertEquals(RU, loaded());
        // A successful finish after the retry hides the error screen.
        finish(RU);
        assertEquals(View.GONE, visibility(R.id.error_overlay));
    }

    @Test
    public void finishDuringCountdownStopsItAndHidesErrorScreen() {
        launch("ru");
        // Two timeouts use up both bases and bring up the error screen.
        idle(20_000);
        idle(20_000);
        assertEquals(View.VISIBLE, visibility(R.id.error_overlay));
        idle(2_000);

        // GLOBAL is the current page here, so its finish counts during the countdown.
        finish(GLOBAL);
        // Ten seconds is well past the countdown; GLOBAL still being loaded shows it was stopped.
        idle(10_000);

        assertEquals(View.GONE, visibility(R.id.error_overlay));
        assertEquals(GLOBAL, loaded());
    }

    @Test
    public void repeatedFailureStartsNoSecondCountdown() {
        launch("ru");
        fail(RU, true);
        fail(GLOBAL, true);
        idle(2_000);
        // A second failure 2 s into the countdown must not restart it.
        fail(GLOBAL, true);
        // At 5 s after the first failure the original countdown has retried RU; a restarted one
        // would still show GLOBAL until 7 s.
        idle(3_000);
        assertEquals(RU, loaded());
        idle(3_000);
        assertEquals(RU, loaded());
    }

    // Update check.

    @Test
    public void newerVersionFromSecondServerWhenFirstAnswersIncompleteShowsBannerWithoutInstall()
            throws InterruptedException {
        // This reply has no versionName, so the check is expected to go on to the second server.
        // versionCode 12 is newer than the app, whose own code is 11 as the next test shows.
        answers.put(VERSION_RU, "{\"versionCode\":12}");
        answers.put(VERSION_GLOBAL, "{\"versionCode\":12,\"versionName\":\"1.11\"}");
        launch("ru");
        awaitUpdateCheck(VERSION_RU, VERSION_GLOBAL);

        assertEquals(View.VISIBLE, visibility(R.id.update_banner));
        assertEquals("Доступна версия 1.11 — обновите приложение", text(R.id.update_banner));
        // With no apkUrl the banner only tells the user to update, and OK starts nothing.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void equalVersionShowsNothingAndEndsTheCheck() throws InterruptedException {
        // An equal versionCode in a complete reply shows no banner, and the check stops without
        // asking the second server.
        answers.put(VERSION_RU, "{\"versionCode\":11,\"versionName\":\"1.10\",\"apkUrl\":\"" + APK_URL + "\"}");
        answers.put(VERSION_GLOBAL, "{\"versionCode\":12,\"versionName\":\"1.11\"}");
        launch("ru");
        awaitUpdateCheck(VERSION_RU);

        assertEquals(View.GONE, visibility(R.id.update_banner));
        assertFalse(asked.contains(VERSION_GLOBAL));
    }

    // Starting the update.

    private void offerUpdate() throws InterruptedException {
        // A reply with apkUrl changes the banner to ask for OK to install.
        answers.put(VERSION_RU, "{\"versionCode\":12,\"versionName\":\"1.11\",\"apkUrl\":\"" + APK_URL + "\"}");
        launch("ru");
        awaitUpdateCheck(VERSION_RU);
        assertEquals("Доступна версия 1.11 — нажмите OK для установки", text(R.id.update_banner));
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private long okWithInstallPermission() {
        // Allows installs so that OK enqueues the download directly.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(press(KeyEvent.KEYCODE_ENTER));
        // The enqueued download's id is read back so the completion broadcast can be matched to
        // it.
        try (Cursor cursor = downloads().query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
    }

    private File apkFile() {
        return new File(activity.getExternalFilesDir(null), "spr-tv-update.apk");
    }

    @Test
    public void okAsksForInstallPermissionThenDownloadsOverLeftover() throws Exception {
        offerUpdate();
        // Without install permission, OK shows a toast and opens this package's unknown-sources
        // settings page.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("Разрешите установку приложений из SPR TV, затем нажмите OK ещё раз",
                ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lansatra.tv", settings.getDataString());

        // A leftover file from an earlier download is expected to be deleted before the new
        // download is enqueued into the same path.
        Files.write(apkFile().toPath(), new byte[]{1});
        DownloadManager.Request request = shadowOf(downloads()).getRequest(okWithInstallPermission());

        assertFalse(apkFile().exists());
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(apkFile()), shadowOf(request).getDestination());
    }

    // Installing the download.

    /** The downloaded APK is this package, signed by {@code signer}; the app is signed by 0a0b0c. */
    private void downloaded(String signer) throws IOException {
        Files.write(apkFile().toPath(), new byte[]{'P', 'K'});
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.lansatra.tv";
        archive.signatures = new Signature[]{new Signature(signer)};
        // getPackageArchiveInfo on the downloaded path returns this package signed by signer.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apkFile().getPath(), archive);
        // The installed package's signatures are compared against the archive's.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.lansatra.tv")
                .signatures = new Signature[]{new Signature("0a0b0c")};
    }

    private void completed(long id) {
        // Carries the download id that the activity compares with its own.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
    }

    @Test
    public void completedDownloadSignedAlikeOpensInstallerThroughFileProvider() throws Exception {
        offerUpdate();
        long id = okWithInstallPermission();
        downloaded("0a0b0c");
        completed(id);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the FileProvider authority under its updates path, with a read
        // grant.
        assertEquals("content://com.lansatra.tv.fileprovider/updates/spr-tv-update.apk",
                install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void otherDownloadIsIgnoredAndForeignSignerIsDeleted() throws Exception {
        offerUpdate();
        long id = okWithInstallPermission();
        downloaded("0d0e0f");

        // A download the activity did not start is ignored, and the file stays.
        completed(id + 1);
        assertTrue(apkFile().exists());

        // The activity's own download with a different signer is deleted, and no installer is
        // opened.
        completed(id);
        assertFalse(apkFile().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Chat panel.

    @Test
    public void dpadTogglesChatAndBackClosesItFirst() {
        launch("ru");
        // DPAD_RIGHT is handled and opens the chat through the page's function, guarded so a page
        // without it does not throw.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("window.sprTvSetChatVisible && window.sprTvSetChatVisible(true)",
                shadowOf(webView).getLastEvaluatedJavascript());

        // With the chat open, Back closes it and does not show the exit dialog.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("window.sprTvSetChatVisible && window.sprTvSetChatVisible(false)",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(ShadowAlertDialog.getLatestDialog());

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // DPAD_LEFT closes the chat as well.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("window.sprTvSetChatVisible && window.sprTvSetChatVisible(false)",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    // Exit dialog.

    @Test
    public void backAsksToExitChangeRegionOrCancel() throws InterruptedException {
        // The saved "default" region means GLOBAL is loaded and no region dialog is shown.
        launch("default");
        press(KeyEvent.KEYCODE_BACK);
        AlertDialog exit = dialog("Выйти из SPR TV?");
        // The negative button dismisses the dialog and keeps the activity running.
        click(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_BACK);
        // The neutral button reopens the region dialog.
        click(dialog("Выйти из SPR TV?"), AlertDialog.BUTTON_NEUTRAL);
        // Cleared so the next assertion shows that choosing a region runs the update check again.
        asked.clear();
        click(dialog("Откуда вы смотрите?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(RU, loaded());
        awaitUpdateCheck(VERSION_RU);
        assertTrue(asked.contains(VERSION_RU));

        press(KeyEvent.KEYCODE_BACK);
        // The positive button finishes the activity.
        click(dialog("Выйти из SPR TV?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Running well past any pending delay shows no posted task brings anything back after
        // destroy.
        idle(30_000);
        // The download-complete receiver must be unregistered once the activity is destroyed.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }
}

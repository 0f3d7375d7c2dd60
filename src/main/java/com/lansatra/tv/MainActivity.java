/*
 * Shows a remote receiver page full screen in a WebView, choosing between two base hosts in an
 * order set by a region the user picks once and saves in shared preferences. Each load is guarded
 * by a 20-second timeout and by WebView error callbacks. A failure moves on to the next base, and
 * when no base is left an error overlay counts down 5 seconds and retries, wrapping back to the
 * first base. A background thread asks each base in turn for the newest version code; if it is
 * higher than this build's, a banner appears and the OK key downloads the APK through
 * DownloadManager, whose completion broadcast checks package name and signers before starting the
 * installer. The left and right remote keys show or hide a chat panel in the page through
 * JavaScript.
 */
package com.lansatra.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Region value that puts the RU base first; any other stored value, including "default" from
     * the dialog, selects the global-first order.
     */
    private static final String REGION_RU = "ru";

    /**
     * Both paths are appended straight to a base URL with no separator, so a base must not end in
     * a slash.
     */
    private static final String VERSION_CHECK_PATH = "/api/android-tv/version";
    private static final String RECEIVER_PATH = "/overlay/tv";

    private static final String PREFS_NAME = "spr_tv_prefs";
    private static final String PREF_REGION = "region";
    private static final String UPDATE_APK_FILENAME = "spr-tv-update.apk";
    private static final long RETRY_SECONDS = 5;
    /**
     * If no matching page finish arrives within 20 s, the load counts as failed, just as an error
     * callback would.
     */
    private static final long LOAD_TIMEOUT_MS = 20_000;
    private static final String TAG = "SprTv";

    private WebView webView;
    private View splashOverlay;
    private View errorOverlay;
    private TextView errorRetryText;
    private TextView updateBanner;
    private CountDownTimer retryTimer;

    /** Ordered base URLs for receiver page; index advances on load failure. */
    private String[] baseUrls;
    /**
     * Index into baseUrls of the base being loaded. It is reset to 0 when a region starts,
     * advanced by switchToNextReceiverBase and wrapped by the error-overlay retry.
     */
    private int receiverBaseIndex = 0;

    /**
     * Main-looper handler, so the timeout runnable runs on the UI thread where the WebView and
     * views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending timeout task, or null when none is scheduled; kept so cancelLoadTimeout removes
     * exactly that task.
     */
    private Runnable loadTimeoutRunnable;
    /**
     * Stops showError from starting a second countdown while one is already running.
     */
    private boolean showingError = false;
    /**
     * Set by a main-frame error of the current receiver URL and cleared by loadReceiver. The WebView
     * still reports the failed page as finished, and that finish must not end the retry.
     */
    private boolean receiverLoadFailed = false;
    /**
     * Last visibility sent to the page; BACK uses it to close chat before falling through to the
     * default back handling.
     */
    private boolean chatVisible = false;

    /** Download state for update APK. */
    private long updateDownloadId = -1;
    /**
     * Set on the UI thread only when the server gives an apkUrl and the API level is 26 or higher;
     * while non-null, ENTER and DPAD_CENTER are routed to handleUpdatePress.
     */
    private String pendingApkUrl = null;

    /** BroadcastReceiver for DownloadManager completion. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DownloadManager broadcasts for every finished download, so the id is compared with
            // the one returned by enqueue. If both are -1, promptInstall still runs, but it
            // returns unless the APK file exists and passes the signature check.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == updateDownloadId) {
                promptInstall();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below.
        setContentView(R.layout.activity_main);
        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = findViewById(R.id.webview);
        splashOverlay = findViewById(R.id.splash_overlay);
        errorOverlay = findViewById(R.id.error_overlay);
        errorRetryText = findViewById(R.id.error_retry_text);
        updateBanner = findViewById(R.id.update_banner);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media without a tap, which a TV remote cannot provide.
        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Finishes for other URLs are ignored, so a late finish from an earlier base
                // cannot cancel the timeout of the current one. So is the finish of a page that
                // failed.
                if (!isCurrentReceiverUrl(url) || receiverLoadFailed) return;
                // A successful finish stops the timeout, hides the error overlay (which also
                // cancels a pending retry countdown) and fades the splash out.
                cancelLoadTimeout();
                hideError();
                hideSplash();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A null URL is later rejected by isCurrentReceiverUrl.
                String failedUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                // Failures of subresources such as images or scripts are ignored; only a
                // main-frame failure switches hosts.
                if (Build.VERSION.SDK_INT >= 23 && !request.isForMainFrame()) return;
                if (!isCurrentReceiverUrl(failedUrl)) return;
                // Set before handling, so the finish that the WebView still reports for the failed
                // page is ignored.
                receiverLoadFailed = true;
                handleReceiverLoadFailure();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23 and above the request-based overload handles errors, so this one
                // returns to avoid handling the same failure twice.
                if (Build.VERSION.SDK_INT >= 23) return;
                if (!isCurrentReceiverUrl(failingUrl)) return;
                receiverLoadFailed = true;
                handleReceiverLoadFailure();
            }
        });

        // Register download-complete receiver with RECEIVER_NOT_EXPORTED on API 33+
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverRegistrar.register(this, downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Null means no region has been saved yet, so the user is asked before anything loads.
        String savedRegion = prefs.getString(PREF_REGION, null);
        if (savedRegion == null) {
            promptRegionThenStart();
        } else {
            startWithRegion(savedRegion);
        }
    }

    private void promptRegionThenStart() {
        // Not cancelable, so the dialog can only be closed by choosing; either choice saves the
        // region and starts loading.
        new AlertDialog.Builder(this)
                .setTitle("Откуда вы смотрите?")
                .setMessage("Поможет быстрее подключиться к серверу")
                .setCancelable(false)
                .setPositiveButton("Россия", (dialog, which) -> startWithRegion(REGION_RU))
                .setNegativeButton("Другая страна", (dialog, which) -> startWithRegion("default"))
                .show();
    }

    private void startWithRegion(String region) {
        // The region is saved on every start, so after the first choice later launches skip the
        // dialog; apply writes in the background.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString(PREF_REGION, region).apply();
        // Both orders hold the same two hosts: the preferred one is tried first and the other is
        // the fallback.
        baseUrls = REGION_RU.equals(region)
                ? new String[]{"https://receiver-ru.example", "https://receiver-global.example"}
                : new String[]{"https://receiver-global.example", "https://receiver-ru.example"};
        // Reset so that a region change from the back dialog starts at the preferred host.
        receiverBaseIndex = 0;
        loadReceiver();
        checkForUpdateWithFallback();
    }

    private String receiverUrl() {
        // For example, index 1 in the RU order gives the global base followed by RECEIVER_PATH.
        return baseUrls[receiverBaseIndex] + RECEIVER_PATH;
    }

    /** True if {@code url} is the current receiver (allows www. and path variants). */
    private boolean isCurrentReceiverUrl(String url) {
        if (url == null) return false;
        String expected = receiverUrl();
        if (url.startsWith(expected)) return true;
        String wwwExpected = expected.replaceFirst("^https://", "https://www.");
        return url.startsWith(wwwExpected);
    }

    private void loadReceiver() {
        // The timeout is armed and the failure flag is cleared before loadUrl, so callbacks from
        // this load see fresh state.
        scheduleLoadTimeout();
        receiverLoadFailed = false;
        webView.loadUrl(receiverUrl());
    }

    private void scheduleLoadTimeout() {
        // Removes any earlier task, so at most one timeout is pending.
        cancelLoadTimeout();
        loadTimeoutRunnable = () -> {
            // The runnable reads receiverUrl when it fires, which is after any base switch.
            Log.w(TAG, "Receiver load timed out: " + receiverUrl());
            handleReceiverLoadFailure();
        };
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS);
    }

    private void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }

    /** Try next base URL; returns false when all bases failed. */
    private boolean switchToNextReceiverBase() {
        // With two bases, index 0 advances to 1; at index 1, which is length - 1, nothing is left
        // and false is returned.
        if (receiverBaseIndex >= baseUrls.length - 1) {
            return false;
        }
        receiverBaseIndex++;
        Log.w(TAG, "Switching receiver base to " + baseUrls[receiverBaseIndex]);
        loadReceiver();
        return true;
    }

    private void handleReceiverLoadFailure() {
        // Cancelled first because this is reached from the error callbacks as well as from the
        // timeout itself.
        cancelLoadTimeout();
        if (switchToNextReceiverBase()) {
            return;
        }
        // The overlay appears only after the last base has failed.
        showError();
    }

    private void checkForUpdateWithFallback() {
        new Thread(() -> {
            // Bases are tried in order. The first one that returns parsable JSON ends the loop
            // through return, whether or not it reports a newer version; any exception, such as a
            // network error, an HTTP error status or a missing field, is logged and the next base
            // is tried.
            for (String base : baseUrls) {
                try {
                    URL url = new URL(base + VERSION_CHECK_PATH);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line breaks, which does not affect JSON parsing.
                            sb.append(line);
                        }
                    } finally {
                        conn.disconnect();
                    }

                    JSONObject json = new JSONObject(sb.toString());
                    // getInt and getString throw when the field is absent, which sends control to
                    // the catch; apkUrl is optional and becomes null when missing.
                    int serverVersion = json.getInt("versionCode");
                    String versionName = json.getString("versionName");
                    String apkUrl = json.optString("apkUrl", null);

                    // Compared with this build's VERSION_CODE of 11: a server value of 12 shows
                    // the banner, while 11 does not.
                    if (serverVersion > BuildConfig.VERSION_CODE) {
                        // The banner and pendingApkUrl are touched only on the UI thread.
                        runOnUiThread(() -> {
                            // Installing needs API 26 because handleUpdatePress relies on
                            // canRequestPackageInstalls; without it the banner only asks for a
                            // manual update.
                            boolean canInstall = apkUrl != null && Build.VERSION.SDK_INT >= 26;
                            if (canInstall) pendingApkUrl = apkUrl;
                            updateBanner.setText(
                                    "Доступна версия " + versionName
                                            + (canInstall
                                            ? " — нажмите OK для установки"
                                            : " — обновите приложение"));
                            updateBanner.setVisibility(View.VISIBLE);
                        });
                    }
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "Update check failed for " + base, e);
                }
            }
        }).start();
    }

    /** Called from OK key press when an update APK is available. */
    private void handleUpdatePress() {
        if (pendingApkUrl == null) return;

        // Check install permission (Android O+)
        if (Build.VERSION.SDK_INT >= 26) {
            // Without permission, the settings screen for this package is opened; nothing
            // remembers the press, so the user has to press OK again after returning.
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "Разрешите установку приложений из SPR TV, затем нажмите OK ещё раз",
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            }
        }

        startUpdateDownload();
    }

    private void startUpdateDownload() {
        // The app-specific external directory is null when storage is unavailable.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            Toast.makeText(this, "Хранилище недоступно, попробуйте позже", Toast.LENGTH_LONG).show();
            return;
        }
        File apkFile = new File(dir, UPDATE_APK_FILENAME);
        // The old file is deleted so the download lands under the fixed name that promptInstall
        // looks for.
        if (apkFile.exists()) apkFile.delete();

        Toast.makeText(this, "Загрузка обновления...", Toast.LENGTH_SHORT).show();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pendingApkUrl));
        request.setDestinationInExternalFilesDir(this, null, UPDATE_APK_FILENAME);
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is kept so the completion receiver can pick out this download; a second press
        // enqueues another download and replaces the id.
        updateDownloadId = dm.enqueue(request);
    }

    private void promptInstall() {
        File dir = getExternalFilesDir(null);
        if (dir == null) return;
        File apkFile = new File(dir, UPDATE_APK_FILENAME);
        if (!apkFile.exists()) return;
        // Installing goes ahead only if the archive declares this package and is signed by the
        // same certificates; otherwise the file is deleted.
        if (!matchesInstalledSignature(apkFile)) {
            Log.w(TAG, "Downloaded update does not match installed package signature");
            apkFile.delete();
            return;
        }
        // The installer gets a content URI from the FileProvider authority packageName +
        // ".fileprovider" and reads it through the read-permission grant flag.
        Uri contentUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
    }

    /** True if the APK is this package and is signed with the same certificates. */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledSignature(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(),
                PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo gives null when the file cannot be parsed as a package.
        if (archive == null || !getPackageName().equals(archive.packageName)) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // The signers are compared as sets, so their order does not matter; an archive with no
            // signatures gives false.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && new HashSet<>(Arrays.asList(archive.signatures))
                            .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void hideSplash() {
        // Returns early so that repeated finishes do not restart the fade.
        if (splashOverlay.getVisibility() == View.GONE) return;
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        // Fill-after keeps the view transparent until it is set to GONE after 300 ms, matching the
        // animation length.
        fadeOut.setFillAfter(true);
        splashOverlay.startAnimation(fadeOut);
        splashOverlay.postDelayed(() -> splashOverlay.setVisibility(View.GONE), 300);
    }

    private void showError() {
        if (showingError) return;
        showingError = true;
        // The splash is hidden at once here instead of fading.
        splashOverlay.setVisibility(View.GONE);
        errorOverlay.setVisibility(View.VISIBLE);

        retryTimer = new CountDownTimer(RETRY_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up. For example, 5000 and 4999 ms left show "5", 1000 and 999 ms show "1".
                long sec = (millisUntilFinished + 999) / 1000;
                errorRetryText.setText("Повторная попытка через " + sec + "с...");
            }

            @Override
            public void onFinish() {
                // Cleared so that a failure of the retried load can show the overlay again.
                showingError = false;
                // Increment base index for retry
                receiverBaseIndex = (receiverBaseIndex + 1) % baseUrls.length;
                // With two bases the overlay only appears at index 1, so (1 + 1) % 2 = 0 restarts
                // from the preferred base, and a further failure moves on to the fallback again.
                // The overlay stays visible until a matching finish calls hideError.
                loadReceiver();
            }
        }.start();
    }

    private void hideError() {
        if (retryTimer != null) {
            // Cancelled so that a pending countdown does not reload the page after a success.
            retryTimer.cancel();
            retryTimer = null;
        }
        showingError = false;
        errorOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; all other actions go to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setChatVisible(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                setChatVisible(false);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // BACK first closes an open chat; otherwise the event goes to the default
                // handling.
                if (chatVisible) {
                    setChatVisible(false);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Trigger update only when an APK is pending download/install
                if (pendingApkUrl != null) {
                    handleUpdatePress();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setChatVisible(boolean visible) {
        chatVisible = visible;
        if (webView != null) {
            // The guarded call does nothing if the page has not defined sprTvSetChatVisible, for
            // example before it has loaded; the boolean is inserted as a true or false literal.
            webView.evaluateJavascript(
                    "window.sprTvSetChatVisible && window.sprTvSetChatVisible(" + visible + ")",
                    null);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with a dialog; "change region" asks for the region
        // again and reloads with the bases in the new order.
        new AlertDialog.Builder(this)
                .setTitle("Выйти из SPR TV?")
                .setPositiveButton("Выйти", (dialog, which) -> finish())
                .setNeutralButton("Сменить регион", (dialog, which) -> promptRegionThenStart())
                .setNegativeButton("Отмена", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        if (retryTimer != null) retryTimer.cancel();
        cancelLoadTimeout();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try { unregisterReceiver(downloadReceiver); } catch (IllegalArgumentException ignored) {}
        if (webView != null) {
            // The WebView is destroyed after the timers are cancelled, so no callback touches it;
            // the null lets setChatVisible skip.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

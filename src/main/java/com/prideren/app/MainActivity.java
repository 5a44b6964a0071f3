/*
 * Hosts the Capacitor web view and adds native push-topic setup, link sharing and PDF saving to
 * it. Page script reaches the share and PDF code through two objects added to the web view, and
 * web view downloads also go through the PDF path. A PDF save runs in steps: openPdfSavePicker
 * checks the URL, stores it in pendingPdfUrl and opens the create-document picker. The picker
 * callback takes and clears that URL, then downloadToDocument streams the file on a background
 * thread and posts the result toast back to the main thread.
 */
package com.prideren.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    /**
     * A single worker thread runs saves one at a time, in the order they were requested.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires. The callback reads and clears pendingPdfUrl before checking the result, so a
     * cancelled picker, which gives a null uri, also frees the slot for the next save.
     */
    private final ActivityResultLauncher<String> savePdf =
        registerForActivityResult(new ActivityResultContracts.CreateDocument("application/pdf"), uri -> {
            String sourceUrl = this.pendingPdfUrl;
            this.pendingPdfUrl = null;
            if (uri != null && sourceUrl != null) downloadToDocument(sourceUrl, uri);
        });
    /**
     * Holds the URL waiting for the picker result; while it is non-null, a second save is refused.
     * It is kept across activity recreation through the saved-instance bundle.
     */
    private String pendingPdfUrl;
    /**
     * Set once push setup has started, so later resumes skip it. A failed topic subscription
     * resets it, so the next onResume tries again.
     */
    private boolean topicsConfigured = false;

    @Override
    public void onResume() {
        super.onResume();
        // Setup is skipped when it is already done, when no Firebase app is initialised, or on
        // Android 13 and later while notification permission is not granted. Because this runs on
        // every resume, granting the permission later lets the next resume go ahead.
        if (topicsConfigured ||
            FirebaseApp.getApps(this).isEmpty() ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // Set before the asynchronous calls start, so a resume that happens while they run does
        // not begin a second subscription.
        topicsConfigured = true;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Log.i("PrideRenFCM", "Token acquired (value hidden)");
            } else {
                Log.e("PrideRenFCM", "Token acquisition FAILED", task.getException());
            }
        });
        messaging.subscribeToTopic("bc_ru_news").addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.i("PrideRenFCM", "Subscription CONFIRMED: bc_ru_news");
            } else {
                Log.e("PrideRenFCM", "Subscription FAILED", task.getException());
                topicsConfigured = false;
            }
        });
        Log.i("PrideRenFCM", "Subscription request started");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a URL whose picker was open when the activity was recreated, so the savePdf
        // callback can still pair it with the returned document.
        if (savedInstanceState != null) pendingPdfUrl = savedInstanceState.getString("pendingPdfUrl");
        WebView webView = getBridge().getWebView();
        // Page script calls these objects under the given names on a web view thread, not the main
        // thread, so both bridges post their UI work through mainThread.
        webView.addJavascriptInterface(new PdfDownloadBridge(), "BCDownloads");
        webView.addJavascriptInterface(new ShareBridge(), "BCShare");
        Log.i("PrideRenPDF", "PDF bridge installed");
        // Downloads of any type from the web view go to the PDF picker, where the URL check
        // refuses anything outside the allowed paths.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
            openPdfSavePicker(url));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingPdfUrl", pendingPdfUrl);
    }

    private final class ShareBridge {
        @JavascriptInterface
        public void share(String title, String url) {
            // Only absolute http or https links with a host are shared; any other input returns
            // without feedback.
            if (url == null) return;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null ||
                (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) ||
                uri.getHost() == null) {
                return;
            }
            // A null title falls back to a built-in text.
            String titleText = (title == null) ? "\u2568\u00e6\u2568\u2555\u2568\u2592\u2568\u2557\u2568\u2561\u2568\u2563\u2564\u00fc\u2568\u2551\u2568\u2555\u2568\u2563 \u2568\u2551\u2568\u2557\u2564\u00e2\u2568\u2592" : title;
            mainThread.post(() -> {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, titleText);
                    // The text carries both the title and the URL on separate lines, so share
                    // targets that ignore the subject still get the title.
                    send.putExtra(Intent.EXTRA_TEXT, titleText + "\n" + url);
                    startActivity(Intent.createChooser(send, "\u2568\u0192\u2568\u255b\u2568\u2524\u2568\u2561\u2568\u2557\u2568\u2555\u2564\u00e9\u2564\u00ee\u2564\u00fc\u2564\u00c5"));
                } catch (Exception error) {
                    Log.e("PrideRenShare", "Unable to open Android share sheet", error);
                    Toast.makeText(MainActivity.this, "\u2568\u00a5\u2568\u2561 \u2564\u00e2\u2568\u2524\u2568\u2591\u2568\u2557\u2568\u255b\u2564\u00fc\u2564\u00ee \u2568\u255b\u2564\u00e9\u2568\u2551\u2564\u00c7\u2564\u00ef\u2564\u00e9\u2564\u00ee \u2568\u255d\u2568\u2561\u2568\u255c\u2564\u00c4 \u2568\u255b\u2564\u00e9\u2568\u2510\u2564\u00c7\u2568\u2591\u2568\u2593\u2568\u2551\u2568\u2555", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private final class PdfDownloadBridge {
        @JavascriptInterface
        public void savePdf(String url) {
            Log.i("PrideRenPDF", "JS requested PDF save: " + url);
            mainThread.post(() -> openPdfSavePicker(url));
        }
    }

    private void openPdfSavePicker(String url) {
        Log.i("PrideRenPDF", "Opening document picker for " + url);
        // Scheme and host are compared ignoring case. The path must begin with /scores/ and end
        // with .pdf in any case, so /scores/a/Hymn.PDF passes, while /other/x.pdf or an http link
        // gets the refusal toast.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        // Only HTTPS score PDFs from the site's own hosts may be saved
        if (!"https".equalsIgnoreCase(uri.getScheme()) ||
            host == null || (!host.equalsIgnoreCase("scorehub.example") && !host.equalsIgnoreCase("scorehub-de.example") && !host.equalsIgnoreCase("www.scorehub.example") && !host.equalsIgnoreCase("www.scorehub-de.example")) ||
            path == null || !path.startsWith("/scores/") || !path.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            Toast.makeText(this, "Загрузка разрешена только для нот Библейского клуба", Toast.LENGTH_LONG).show();
            return;
        }
        // Only one save may wait for a picker at a time; a second request is refused instead of
        // overwriting the stored URL.
        if (pendingPdfUrl != null) {
            Toast.makeText(this, "Завершите выбор места для предыдущего PDF", Toast.LENGTH_SHORT).show();
            return;
        }
        pendingPdfUrl = url;
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.isBlank()) fileName = "prideren-notes.pdf";
        // Uri decodes escapes in the last segment, so an encoded slash or line break can appear
        // there and is replaced here. For example, a%2Fb.pdf suggests a_b.pdf.
        fileName = fileName.replaceAll("[\\\\/\\r\\n]", "_");
        Log.i("PrideRenPDF", "Picker launching: " + fileName);
        savePdf.launch(fileName);
    }

    /**
     * Called on the main thread from the picker callback; the network and write work go to the
     * download thread.
     */
    private void downloadToDocument(String urlText, Uri destination) {
        Toast.makeText(this, "Скачиваем PDF…", Toast.LENGTH_SHORT).show();
        downloads.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urlText).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(25000);
                // Redirects are not followed, so only a direct 200 from the checked URL is
                // written. A 3xx or any other code throws and takes the failure path.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/pdf");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + connection.getResponseCode());
                }
                try (InputStream input = connection.getInputStream();
                     OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                    if (output == null) throw new IllegalStateException("Cannot open destination");
                    // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                // A toast must be shown from the main thread, so the result is posted through
                // mainThread.
                mainThread.post(() -> Toast.makeText(this, "PDF сохранён", Toast.LENGTH_LONG).show());
            } catch (Exception error) {
                Log.e("PrideRen", "PDF download failed", error);
                // Remove the partially written document
                try { DocumentsContract.deleteDocument(getContentResolver(), destination); } catch (Exception ignored) {}
                mainThread.post(() -> Toast.makeText(this, "Не удалось сохранить PDF. Попробуйте ещё раз.", Toast.LENGTH_LONG).show());
            } finally {
                // Runs after both success and failure; connection is still null only if the cast
                // or openConnection threw.
                if (connection != null) connection.disconnect();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Refuses new saves, but a save already submitted still runs to completion.
        downloads.shutdown();
        super.onDestroy();
    }
}

/*
 * Robolectric tests that launch the app from its launcher entry and drive its WebView bridges and
 * download listener, checking the intents started, toasts shown and log lines written. A loopback
 * HTTP server stands for the score site, and a JVM-wide URL handler sends every https URL to it,
 * so downloads run without a network. Each test calls start() first, since every other helper
 * reads the activity or WebView that start() sets.
 */
package com.prideren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SCORES = "https://scorehub.example/scores/";
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    /** The score site on loopback: a reply's body is its path; "moved" paths redirect. */
    @BeforeClass
    public static void serveScoreSite() throws Exception {
        // Port 0 lets the system pick a free port, which the URL handler reads back later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // The Location header goes on every reply but only matters on the 302 sent for paths
            // containing "moved".
            exchange.getResponseHeaders().add("Location", "/scores/a.pdf");
            // A length of 0 means a chunked body of unknown size.
            exchange.sendResponseHeaders(path.contains("moved") ? 302 : 200, 0);
            // Echoing the raw path lets a test compare the saved bytes with the exact escaped path
            // that was requested.
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
        server.start();
        // The URL stream handler factory can be set only once per JVM, so this runs once per
        // class; returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    /** Starts what the manifest's launcher intent resolves to. */
    private void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.prideren.app");
        // Resolving through the package manager checks the manifest's launcher wiring rather than
        // naming the class directly.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // setup() runs the activity through create, start and resume, so it is visible.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup();
        activity = controller.get();
        webView = ((MainActivity) activity).getBridge().getWebView();
    }

    private void js(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent picker() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent shared() {
        // The share goes out wrapped in a chooser, so the actual send intent is unwrapped from its
        // EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Returns what the download wrote to the document picked in the open picker. */
    private String pickAndDownload() throws Exception {
        Uri document = Uri.parse("content://documents/1");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Writes to this content URI are captured in output instead of a real file.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, output);
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(document));
        // Polls up to 200 times 25 ms, about 5 seconds, while the in-progress toast is still the
        // latest, idling the looper so the finishing toast can post.
        for (int i = 0; i < 200 && "Скачиваем PDF…".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return output.toString();
    }

    private static List<String> newsLog() {
        return ShadowLog.getLogsForTag("PrideRenFCM").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void startsFromLauncherWithBridgesOnTheWebView() throws Exception {
        start();
        // The WebView is the first child of the content frame.
        assertEquals(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BCDownloads"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BCShare"));
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle());
        assertEquals("PDF bridge installed", ShadowLog.getLogsForTag("PrideRenPDF").get(0).msg);
    }

    @Test
    public void sharesHttpLinksThroughTheChooser() throws Exception {
        start();
        js("BCShare", "Psalm", "https://a.example/p");
        Intent send = shared();
        // The subject is the title, and the text is the title, a newline, then the URL.
        assertEquals(Intent.ACTION_SEND + " text/plain Psalm Psalm\nhttps://a.example/p", send.getAction() + " "
            + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        // A null title and an upper-case scheme still share; the subject then takes the fixed
        // value asserted next.
        js("BCShare", null, "HTTP://a.example/");
        assertEquals("\u2568\u00e6\u2568\u2555\u2568\u2592\u2568\u2557\u2568\u2561\u2568\u2563\u2564\u00fc\u2568\u2551\u2568\u2555\u2568\u2563 \u2568\u2551\u2568\u2557\u2564\u00e2\u2568\u2592", shared().getStringExtra(Intent.EXTRA_SUBJECT));
        // None of these starts an activity: no URL, two non-http schemes, and an https URL without
        // a host.
        for (String url : new String[] {null, "javascript:alert(1)", "mailto:a@a.example", "https:/no-host"}) {
            js("BCShare", "t", url);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savesAScorePdfToThePickedDocument() throws Exception {
        start();
        // The escapes stand for space, backslash, slash, CR and LF.
        js("BCDownloads", SCORES + "Psalm%2023%5C%2F%0D%0A.PDF");
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The suggested name keeps the space and replaces each of the other four decoded
        // characters with an underscore.
        assertEquals("application/pdf Psalm 23____.PDF", picker.getType() + " " + picker.getStringExtra(Intent.EXTRA_TITLE));
        // The server saw the path still escaped, so the download requests the URL exactly as
        // given.
        assertEquals("/scores/Psalm%2023%5C%2F%0D%0A.PDF", pickAndDownload());
        assertEquals("PDF сохранён", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesDownloadsOutsideTheSiteScores() throws Exception {
        start();
        // Refused in turn: plain http, a host with an extra suffix, a path outside /scores/, and a
        // name not ending in .pdf.
        for (String url : new String[] {"http://scorehub.example/scores/a.pdf", "https://scorehub.example.org/scores/a.pdf",
                "https://scorehub.example/other/a.pdf", "https://scorehub.example/scores/a.pdf.exe"}) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
        }
        // Each refusal shows one toast, and none opens the picker.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void opensOnePickerAtATimeAndACancelFreesIt() throws Exception {
        start();
        js("BCDownloads", SCORES + "a.pdf");
        js("BCDownloads", SCORES + "b.pdf");
        // A second request while the picker is open is refused with this toast rather than queued.
        assertEquals("Завершите выбор места для предыдущего PDF", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        // After the cancel frees the picker, this upper-case host is accepted too.
        js("BCDownloads", "https://WWW.SCOREHUB-DE.EXAMPLE/scores/c.pdf");
        // The only toast is the busy one from earlier; the cancel and the accepted request show
        // none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("c.pdf", picker().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void aFailedDownloadShowsTheFailure() throws Exception {
        start();
        js("BCDownloads", SCORES + "moved.pdf");
        js("BCDownloads", SCORES + "a.pdf");
        // The first URL is kept; its redirect is not followed.
        assertEquals("", pickAndDownload());
        assertEquals("Не удалось сохранить PDF. Попробуйте ещё раз.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscribesToNewsOnceAllowedAndRetriesAFailure() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The test starts offline; the saved network is restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        // Before the notification permission is granted, launching logs nothing on this tag.
        assertEquals(List.of(), newsLog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        controller.pause().resume();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().resume().pause().resume();
        // Every message on the tag, in order: the offline attempt fails at both the token and the
        // subscription, then the token and the bc_ru_news topic succeed once the network is back.
        assertEquals(List.of("Token acquisition FAILED", "Subscription FAILED", "Subscription request started",
            "Token acquired (value hidden)", "Subscription CONFIRMED: bc_ru_news", "Subscription request started"), newsLog());
    }
}

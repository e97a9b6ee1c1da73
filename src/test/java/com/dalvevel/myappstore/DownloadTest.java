package com.dalvevel.myappstore;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandInTest {
    ActivityController<MainActivity> store;
    MainActivity activity;
    ShadowDownloadManager.ShadowRequest request;

    @Before
    public void allowStorageAndInstalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // FileProvider keeps the roots that it read first, while each test has files folders of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Taps "SCARICA" on an app of Mario's store and takes the request that it enqueued. */
    long download(int position) throws Exception {
        store = openStore("1234");
        activity = store.get();
        row(activity, position).findViewById(R.id.btnAction).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = downloads.getRequestCount() - 1;
        request = shadowOf(downloads.getRequest(id));
        return id;
    }

    /** The host's part once the download ends: its status, then the broadcast. */
    void complete(long id, int status) {
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void downloadShowsItsProgress() throws Exception {
        download(0);
        assertEquals(Uri.parse(System.getProperty("store.base.url") + "files/notes.apk"), request.getUri());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apks/Note Veloci.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertEquals("Download avviato: Note Veloci", ShadowToast.getTextOfLatestToast());

        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(50);
        request.setTotalSize(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = row(activity, 0);
        assertEquals(View.GONE, row.findViewById(R.id.btnAction).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutProgress).getVisibility());
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        assertEquals("25%", text(row, R.id.tvProgress));
    }

    @Test
    public void completedDownloadStartsTheInstaller() throws Exception {
        long id = download(0);
        File apk = new File(request.getDestination().getPath());
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        complete(id, DownloadManager.STATUS_SUCCESSFUL);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.dalvevel.myappstore.fileprovider", install.getData().getAuthority());
        assertEquals("Avvio installazione APK...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.btnAction).getVisibility());
    }

    @Test
    public void downloadEndsOnItsOwnAppAfterTheListShrinks() throws Exception {
        long id = download(1);
        Files.write(data, Files.readAllLines(data).stream().filter(line -> !line.contains("Note Veloci")).collect(toList()));
        swipeDown(activity);
        Files.write(new File(request.getDestination().getPath()).toPath(), new byte[] {'P', 'K'});
        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Meteo.apk", shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment());
    }

    @Test
    public void closedStoreStopsPollingItsDownload() throws Exception {
        download(0);
        store.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void failedDownloadGivesTheButtonBack() throws Exception {
        complete(download(0), DownloadManager.STATUS_FAILED);
        assertEquals("Download fallito (codice: 0)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.btnAction).getVisibility());
    }

    @Test
    public void openStartsTheInstalledApp() throws Exception {
        install("com.example.notes");
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(notes, launcher);
        activity = openStore("1234").get();
        row(activity, 0).findViewById(R.id.btnAction).performClick();
        assertEquals(notes, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void appWithoutLaunchIntentCannotOpen() throws Exception {
        install("com.example.notes");
        activity = openStore("1234").get();
        row(activity, 0).findViewById(R.id.btnAction).performClick();
        assertEquals("Impossibile aprire l'app", ShadowToast.getTextOfLatestToast());
    }
}

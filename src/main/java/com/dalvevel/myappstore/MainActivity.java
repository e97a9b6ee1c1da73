/*
 * Shows the store catalogue for an optional reseller passed in the launching intent. The catalogue
 * is fetched as JSON on a background thread, and the shared App list is rebuilt on the UI thread.
 * A download click enqueues the APK with the system DownloadManager and records the download id
 * against the list position in downloadIds. A Handler-driven runnable polls those downloads every
 * 500 ms to update progress. A broadcast receiver handles completion, clears state and launches
 * the package installer. onResume re-checks installed state for every row.
 */
package com.dalvevel.myappstore;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AppAdapter.OnAppClickListener {
    
    /**
     * The base URL comes from a JVM system property with a fixed fallback, and api.php is appended
     * directly. A property value without a trailing slash therefore joins the file name onto the
     * last path segment.
     */
    private static final String API_URL = System.getProperty("store.base.url", "https://appstore.example/store/") + "api.php";
    private static final int PERMISSION_REQUEST_CODE = 100;
    
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private AppAdapter adapter;
    private List<App> appList;
    private DownloadManager downloadManager;
    /**
     * Maps each DownloadManager id to the index of its App in appList. loadApps remaps entries
     * when the list is replaced, the receiver removes finished ones, and the poller stops once the
     * map is empty.
     */
    private Map<Long, Integer> downloadIds; // Map downloadId -> position
    /**
     * Null or empty means no filter: no title suffix and no query parameter.
     */
    private String currentReseller; // reseller corrente
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // HIDE ACTION BAR
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // RECUPERA RESELLER DALL'INTENT
        currentReseller = getIntent().getStringExtra("reseller");

        // Setup toolbar con reseller
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            String title = "Union Store";
            // For example, reseller "Rome" appends " - Rome" to the title.
            if (currentReseller != null && !currentReseller.isEmpty()) {
                title += " - " + currentReseller;
            }
            toolbar.setTitle(title);
        }

        recyclerView = findViewById(R.id.recyclerView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        
        appList = new ArrayList<>();
        downloadIds = new HashMap<>();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives appList itself, so every later clear or addAll on it must be
        // followed by a notify call.
        adapter = new AppAdapter(this, appList, this);
        recyclerView.setAdapter(adapter);
        
        // Pull-to-refresh reruns the same fetch. loadApps turns the spinner on itself and turns it
        // off on both success and error.
        swipeRefresh.setOnRefreshListener(this::loadApps);
        
        // Registra receiver per download completati
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        
        // Richiedi permessi
        checkPermissions();
        
        // Carica app
        loadApps();
    }
    
    private void checkPermissions() {
        // The runtime request applies from API 23. It is asynchronous, and loading proceeds
        // without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    PERMISSION_REQUEST_CODE);
            }
        }
        
        // From API 26, installing an APK needs the per-app unknown-sources grant. If it is
        // missing, the user is sent to that settings screen for this package, with no result
        // awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "Abilita l'installazione da fonti sconosciute nelle impostazioni", 
                    Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }
    
    private void loadApps() {
        swipeRefresh.setRefreshing(true);
        
        // Network I/O cannot run on the main thread, so it runs on a plain thread. All view and
        // list changes go back through runOnUiThread.
        new Thread(() -> {
            try {
                // COSTRUISCI URL CON RESELLER SE PRESENTE
                String urlString = API_URL;
                // Uri.encode escapes the value, e.g. "A&B" becomes "A%26B", so it cannot split the
                // query string.
                if (currentReseller != null && !currentReseller.isEmpty()) {
                    urlString += "?reseller=" + Uri.encode(currentReseller);
                }

                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // The finally block releases the reader and the connection even if reading throws;
                // the exception still reaches the outer catch.
                try {
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks. JSON treats them only as whitespace between
                        // tokens, so the parse is unaffected.
                        response.append(line);
                    }
                } finally {
                    reader.close();
                    conn.disconnect();
                }
                
                JSONObject json = new JSONObject(response.toString());
                // getJSONArray and each getString throw JSONException for a missing key, which
                // aborts the whole load into the error toast. Only versionCode falls back, to 1.
                JSONArray apps = json.getJSONArray("apps");
                
                List<App> newList = new ArrayList<>();
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject appJson = apps.getJSONObject(i);
                    App app = new App(
                        appJson.getString("id"),
                        appJson.getString("name"),
                        appJson.getString("package"),
                        appJson.getString("version"),
                        appJson.optInt("versionCode", 1),
                        appJson.getString("icon"),
                        appJson.getString("apkUrl"),
                        appJson.getString("size"),
                        appJson.getString("description"),
                        appJson.getString("lastUpdate")
                    );
                    
                    // Controlla se installata
                    app.setInstalled(isAppInstalled(app.getPackageName()));
                    newList.add(app);
                }
                
                // Old positions are resolved against appList before it is cleared, because the
                // receiver and poller find apps by index.
                runOnUiThread(() -> {
                    // Porta i download in corso sulle posizioni della nuova lista
                    Map<Long, Integer> newIds = new HashMap<>();
                    // For each active download, this takes the app id at its old index and stores
                    // the index where that id appears in the new list. For example, an app at old
                    // position 3 that is now first maps to 0. A download whose app is no longer
                    // listed gets no entry.
                    for (Map.Entry<Long, Integer> entry : downloadIds.entrySet()) {
                        String id = appList.get(entry.getValue()).getId();
                        for (int i = 0; i < newList.size(); i++) {
                            if (newList.get(i).getId().equals(id)) newIds.put(entry.getKey(), i);
                        }
                    }
                    downloadIds = newIds;
                    appList.clear();
                    appList.addAll(newList);
                    // A full refresh is used because the list may have changed size and order.
                    adapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                });
                
            } catch (Exception e) {
                // Network errors, HTTP error status (getInputStream throws) and JSON errors all
                // end here. The old list stays on screen and the spinner stops.
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Errore caricamento: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    swipeRefresh.setRefreshing(false);
                });
            }
        }).start();
    }
    
    /**
     * Returns true when the package manager knows the package. NameNotFoundException is how the
     * not-installed case arrives.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            // Android 13+ usa PackageInfoFlags.of(0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageInfo info = getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                );
                return info != null;
            } else {
                PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
                return info != null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    @Override
    public void onDownloadClick(App app, int position) {
        // The row switches to the progress view before the enqueue. The catch block reverts it if
        // building or enqueueing the request throws.
        app.setDownloading(true);
        app.setDownloadProgress(0);
        adapter.updateApp(position);
        
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.getApkUrl()));
            request.setTitle(app.getName());
            request.setDescription("Download in corso...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            
            // Path in externalFilesDir
            File directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apks");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            
            // The file name is the display name plus ".apk", e.g. "Notes.apk". Any previous file
            // at this path is removed before the download writes to it.
            File file = new File(directory, app.getName() + ".apk");
            if (file.exists()) {
                file.delete();
            }
            
            request.setDestinationUri(Uri.fromFile(file));
            
            long downloadId = downloadManager.enqueue(request);
            // The position is recorded so the poller and the receiver can find the row again.
            downloadIds.put(downloadId, position);
            
            // Avvia aggiornamento periodico del progress
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.post(progressRunnable);
            
            Toast.makeText(this, "Download avviato: " + app.getName(), Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            app.setDownloading(false);
            adapter.updateApp(position);
            Toast.makeText(this, "Errore download: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    
    @Override
    public void onInstallClick(App app) {
        // Non usato
    }
    
    @Override
    public void onOpenClick(App app) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Impossibile aprire l'app", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread alongside the receiver and click handlers.
     */
    private Handler progressHandler = new Handler();
    /**
     * Polls each tracked download, converts its bytes to a percentage and refreshes rows whose
     * value changed. It reposts itself every 500 ms while any id remains in downloadIds.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            List<Long> toRemove = new ArrayList<>();
            
            for (Map.Entry<Long, Integer> entry : downloadIds.entrySet()) {
                long id = entry.getKey();
                int position = entry.getValue();
                
                // Controlla se la posizione è ancora valida
                if (position >= appList.size()) {
                    toRemove.add(id);
                    continue;
                }
                
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusIndex);
                    
                    // Only running downloads update progress. Completion and failure are handled
                    // by the receiver.
                    if (status == DownloadManager.STATUS_RUNNING) {
                        int bytesIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        
                        long downloaded = cursor.getLong(bytesIndex);
                        long total = cursor.getLong(totalIndex);
                        
                        // Total is -1 until the size is known, so the division is skipped then.
                        // Multiplying before dividing keeps integer precision: 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        if (total > 0) {
                            int progress = (int) ((downloaded * 100) / total);
                            App app = appList.get(position);
                            
                            if (app.getDownloadProgress() != progress) {
                                app.setDownloadProgress(progress);
                                // Notified only when the value changed. The adapter has no
                                // payload-aware bind, so the whole row is rebound.
                                adapter.notifyItemChanged(position, "progress");
                            }
                        }
                    }
                }
                cursor.close();
            }
            
            for (Long id : toRemove) {
                downloadIds.remove(id);
            }
            
            // Polling stops by not reposting. onDownloadClick starts it again.
            if (downloadIds.size() > 0) {
                progressHandler.postDelayed(this, 500);
            }
        }
    };
    
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras give -1, and like any id absent from downloadIds it is ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            
            if (!downloadIds.containsKey(downloadId)) return;
            
            int position = downloadIds.get(downloadId);
            App app = appList.get(position);
            
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);
                
                // On success this clears the row state and stops polling if this was the last
                // tracked download, then hands the file to the installer.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    app.setDownloading(false);
                    app.setDownloadProgress(100);
                    adapter.updateApp(position);
                    downloadIds.remove(downloadId);
                    
                    if (downloadIds.isEmpty()) {
                        progressHandler.removeCallbacks(progressRunnable);
                    }
                    
                    // Prendi URI locale da DownloadManager
                    int uriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
                    // A file destination was set, so this is a file URI, and getPath turns it into
                    // a filesystem path.
                    String fileUri = cursor.getString(uriIndex);
                    
                    if (fileUri != null) {
                        File file = new File(Uri.parse(fileUri).getPath());
                        if (file.exists()) {
                            // Avvia l'installazione con un breve ritardo
                            new Handler().postDelayed(() -> {
                                installApk(file);
                            }, 500);
                        } else {
                            Toast.makeText(MainActivity.this, "File non trovato: " + file.getPath(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Fallback: usa path standard
                        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apks/" + app.getName() + ".apk");
                        if (file.exists()) {
                            new Handler().postDelayed(() -> installApk(file), 500);
                        } else {
                            Toast.makeText(MainActivity.this, "Errore: URI file non valido", Toast.LENGTH_LONG).show();
                        }
                    }
                    
                } else if (status == DownloadManager.STATUS_FAILED) {
                    app.setDownloading(false);
                    adapter.updateApp(position);
                    downloadIds.remove(downloadId);
                    
                    if (downloadIds.isEmpty()) {
                        progressHandler.removeCallbacks(progressRunnable);
                    }
                    
                    // COLUMN_REASON holds DownloadManager's numeric reason, shown as-is in the
                    // toast.
                    int reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                    int reason = cursor.getInt(reasonIndex);
                    
                    String errorMsg = "Download fallito (codice: " + reason + ")";
                    Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            cursor.close();
        }
    };
    
    private void installApk(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            
            // From API 24, file URIs cannot be handed to other apps. A content URI from the
            // FileProvider registered as "<package>.fileprovider" is used instead, with read
            // access granted to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    file
                );
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }
            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            
            // Toast informativo
            Toast.makeText(MainActivity.this, "Avvio installazione APK...", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Errore installazione: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate and drops any pending poll so the runnable does not
        // outlive the activity.
        unregisterReceiver(downloadReceiver);
        progressHandler.removeCallbacks(progressRunnable);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Aggiorna stato installazione
        for (int i = 0; i < appList.size(); i++) {
            App app = appList.get(i);
            app.setInstalled(isAppInstalled(app.getPackageName()));
            adapter.updateApp(i);
        }
    }
}

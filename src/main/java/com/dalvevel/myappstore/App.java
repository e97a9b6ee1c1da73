/*
 * Holds one catalogue entry. Its fixed metadata is set once in the constructor. It also has three
 * mutable UI-state fields (installed, downloading, progress) that the activity updates and the
 * adapter reads to choose which row controls to show.
 */
package com.dalvevel.myappstore;

public class App {
    private String id;
    private String name;
    private String packageName;
    private String version;
    private int versionCode;
    private String icon;
    private String apkUrl;
    private String size;
    private String description;
    private String lastUpdate;
    /**
     * These three start as false, false and 0 in the constructor, and only the setters below
     * change them. A freshly parsed entry shows as not installed until the caller checks the
     * device.
     */
    private boolean isInstalled;
    private boolean isDownloading;
    /**
     * Whole percentage written by the progress poller as downloaded bytes times 100 divided by
     * total, or set to 100 on success. The adapter shows it followed by a percent sign.
     */
    private int downloadProgress;

    public App(String id, String name, String packageName, String version,
               int versionCode, String icon, String apkUrl, String size,
               String description, String lastUpdate) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.version = version;
        this.versionCode = versionCode;
        this.icon = icon;
        this.apkUrl = apkUrl;
        this.size = size;
        this.description = description;
        this.lastUpdate = lastUpdate;
        this.isInstalled = false;
        this.isDownloading = false;
        this.downloadProgress = 0;
    }

    // Getters
    public String getId() { return id; }
    public String getName() { return name; }
    public String getPackageName() { return packageName; }
    public String getVersion() { return version; }
    public int getVersionCode() { return versionCode; }
    public String getIcon() { return icon; }
    public String getApkUrl() { return apkUrl; }
    public String getSize() { return size; }
    public String getDescription() { return description; }
    public String getLastUpdate() { return lastUpdate; }
    public boolean isInstalled() { return isInstalled; }
    public boolean isDownloading() { return isDownloading; }
    public int getDownloadProgress() { return downloadProgress; }

    // Setters
    public void setInstalled(boolean installed) { isInstalled = installed; }
    public void setDownloading(boolean downloading) { isDownloading = downloading; }
    public void setDownloadProgress(int progress) { downloadProgress = progress; }
}

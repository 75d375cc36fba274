/*
 * Checks a fixed HTTPS manifest for a newer build of this app, downloads the APK through the
 * system DownloadManager, verifies it, and hands it to the Android package installer.
 * checkForUpdates fetches the manifest on one background thread and posts a prompt to the main
 * thread. Accepting the prompt enqueues a download, and its id, manifest and file name are kept in
 * private preferences so restoreActiveDownload can resume tracking in a new instance. A completion
 * broadcast for the active id leads to handleDownloadComplete, which checks size, SHA-256, package
 * identity, version and signing certificates off the main thread before requestInstall. The owning
 * activity is expected to call onResume when it resumes and destroy when it goes away.
 */
package app.briderix.pos;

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
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateManager {
  /**
   * Both the manifest's final URL and the APK URL must use https, this host (any case) and a path
   * starting with UPDATE_PATH_PREFIX.
   */
  private static final String UPDATE_HOST = "updates.vendor.example";
  private static final String UPDATE_PATH_PREFIX = "/pos/stable/";
  private static final String UPDATE_MANIFEST_URL =
      "https://updates.vendor.example/pos/stable/latest-android.json";
  private static final String PREFERENCES_NAME = "briderix_android_updater";
  private static final String LAST_CHECK_KEY = "last_successful_check_at";
  /**
   * The three active-download keys are written together by persistActiveDownload and removed
   * together by clearPersistedDownload; restoreActiveDownload treats any missing one as no
   * download at all.
   */
  private static final String ACTIVE_DOWNLOAD_ID_KEY = "active_download_id";
  private static final String ACTIVE_DOWNLOAD_MANIFEST_KEY = "active_download_manifest";
  private static final String ACTIVE_DOWNLOAD_FILE_KEY = "active_download_file";
  private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
  /**
   * Six hours (21,600,000 ms); a check within this time of the last successful fetch does nothing.
   */
  private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
  /**
   * 65,536 bytes; readLimitedUtf8 throws once the running total passes this.
   */
  private static final int MAX_MANIFEST_BYTES = 64 * 1024;

  private final Activity activity;
  private final SharedPreferences preferences;
  private final DownloadManager downloadManager;
  /**
   * Work from the executor and from restoreActiveDownload is posted here, so dialogs, toasts and
   * install launches run on the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single worker, so manifest fetches and APK verification run one after another, never in
   * parallel.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final BroadcastReceiver downloadReceiver;

  /**
   * -1 means no download is tracked; any value of 0 or more blocks new checks and is the only id
   * the receiver reacts to.
   */
  private long activeDownloadId = -1L;
  private UpdateManifest activeManifest;
  private File activeApkFile;
  /**
   * A verified APK waiting for the unknown-sources permission; it is set together with
   * waitingForInstallPermission, and onResume consumes it.
   */
  private File pendingInstallFile;
  private boolean waitingForInstallPermission;
  /**
   * Stops a second update dialog from stacking on one that is already showing; the dialog's
   * dismiss listener resets it.
   */
  private boolean updatePromptVisible;
  /**
   * Set once by destroy; after that canUseActivity refuses all UI and checkForUpdates returns at
   * once.
   */
  private boolean destroyed;

  AppUpdateManager(Activity activity) {
    this.activity = activity;
    preferences = activity.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
    downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    downloadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
          return;
        }
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // Broadcasts for any other download id, such as another app's download or an earlier id,
        // are ignored.
        if (downloadId != activeDownloadId) {
          return;
        }
        handleDownloadComplete();
      }
    };
    // ContextCompat passes the export flag on platform versions that need one; destroy unregisters
    // the receiver.
    ContextCompat.registerReceiver(
        activity,
        downloadReceiver,
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        ContextCompat.RECEIVER_EXPORTED
    );
    // Runs after registration and sets activeDownloadId from preferences, so the receiver above
    // recognises the completion of a download this instance did not start.
    restoreActiveDownload();
  }

  void checkForUpdates() {
    // No check runs while a download is tracked or an install is waiting for permission.
    if (destroyed || activeDownloadId >= 0 || pendingInstallFile != null) {
      return;
    }

    // 0 means never checked, so the first call always fetches; a check 2 hours ago gives 7,200,000
    // < 21,600,000, so the call returns.
    long lastCheckedAt = preferences.getLong(LAST_CHECK_KEY, 0L);
    if (lastCheckedAt > 0 && System.currentTimeMillis() - lastCheckedAt < CHECK_INTERVAL_MS) {
      return;
    }

    executor.execute(() -> {
      try {
        UpdateManifest manifest = fetchManifest();
        // The time is stored only after fetchManifest returns normally, so a failed or rejected
        // fetch lets the next call retry at once.
        preferences.edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).apply();
        // Only a strictly higher versionCode prompts the user; an equal or lower one still counts
        // as a successful check for the interval.
        if (manifest.versionCode > BuildConfig.VERSION_CODE) {
          mainHandler.post(() -> showUpdateAvailable(manifest));
        }
      } catch (Exception ignored) {
        // The POS shell remains fully usable when the update manifest is unavailable.
      }
    });
  }

  void onResume() {
    // Acts only when requestInstall parked a file; if permission is still missing the state stays,
    // so a later resume can try again.
    if (!waitingForInstallPermission || pendingInstallFile == null) {
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || activity.getPackageManager().canRequestPackageInstalls()) {
      waitingForInstallPermission = false;
      // The pending file is cleared before launching, so a second resume does not open the
      // installer again.
      File installFile = pendingInstallFile;
      pendingInstallFile = null;
      launchInstaller(installFile);
    }
  }

  void destroy() {
    // Queued main-thread callbacks are dropped and the worker is interrupted; UI paths that check
    // canUseActivity then return early.
    destroyed = true;
    try {
      activity.unregisterReceiver(downloadReceiver);
    } catch (IllegalArgumentException ignored) {
      // The receiver was already unregistered.
    }
    executor.shutdownNow();
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Runs on the executor thread; a non-2xx status, a redirect off the allowed host or prefix, an
   * oversized body, bad JSON or a failed field check all throw, and checkForUpdates ignores the
   * exception.
   */
  private UpdateManifest fetchManifest() throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(UPDATE_MANIFEST_URL).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-cache");

    try {
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        throw new IllegalStateException("Update manifest request failed");
      }
      // Checked after the response code so that getURL gives the location the connection ended at
      // after any redirect it followed.
      requireTrustedUpdateUrl(connection.getURL());

      String body;
      try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
        body = readLimitedUtf8(input, MAX_MANIFEST_BYTES);
      }

      JSONObject json = new JSONObject(body);
      // Missing fields fall back to 0 or an empty string, which the checks below reject.
      int schemaVersion = json.optInt("schemaVersion", 0);
      String packageName = json.optString("packageName", "").trim();
      String versionName = json.optString("versionName", "").trim();
      long versionCode = json.optLong("versionCode", 0L);
      String urlValue = json.optString("url", "").trim();
      // Lowercased so it can be compared with hex(), which always emits lowercase.
      String sha256 = json.optString("sha256", "").trim().toLowerCase(Locale.US);
      long size = json.optLong("size", 0L);

      // schemaVersion must be exactly 1 and packageName must equal this app's own package name.
      if (schemaVersion != 1
          || !activity.getPackageName().equals(packageName)
          || versionName.isEmpty()
          || versionCode <= 0
          || !sha256.matches("^[a-f0-9]{64}$")
          || size <= 0) {
        throw new IllegalStateException("Invalid Android update manifest");
      }

      // An empty or malformed url throws MalformedURLException here, which also rejects the
      // manifest.
      URL url = new URL(urlValue);
      requireTrustedUpdateUrl(url);
      // The .apk suffix is matched case-insensitively, so a path ending in .APK also passes.
      if (!url.getPath().toLowerCase(Locale.US).endsWith(".apk")) {
        throw new IllegalStateException("Invalid Android update URL");
      }

      return new UpdateManifest(
          packageName,
          versionName,
          versionCode,
          url.toString(),
          sha256,
          size
      );
    } finally {
      connection.disconnect();
    }
  }

  private void showUpdateAvailable(UpdateManifest manifest) {
    // Returns if the activity is finishing or destroyed or a prompt is already up; "Later" only
    // dismisses, the positive button starts downloadUpdate.
    if (!canUseActivity() || updatePromptVisible) return;
    updatePromptVisible = true;
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Tillora POS update available")
        .setMessage(
            "Version " + manifest.versionName
                + " is ready. Download it now and Android will ask you to confirm installation."
        )
        .setNegativeButton("Later", null)
        .setPositiveButton("Download update", (ignored, which) -> downloadUpdate(manifest))
        .create();
    dialog.setOnDismissListener(ignored -> updatePromptVisible = false);
    dialog.show();
  }

  private void downloadUpdate(UpdateManifest manifest) {
    // Each early return leaves the manager idle, so a later checkForUpdates can prompt again once
    // the interval has passed.
    if (downloadManager == null) {
      showToast("Android download service is unavailable.");
      return;
    }

    File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (directory == null) {
      showToast("Update storage is unavailable.");
      return;
    }

    // The name comes from versionCode, so versionCode 30060 gives a name ending in -30060.apk, the
    // same name activeApkFile and the persisted file key refer to.
    String filename = "tillora-pos-update-" + manifest.versionCode + ".apk";
    File apkFile = new File(directory, filename);
    // A leftover file with the same name is removed first; if it cannot be removed, nothing is
    // enqueued.
    if (apkFile.exists() && !apkFile.delete()) {
      showToast("Could not replace the previous update download.");
      return;
    }

    try {
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(manifest.url))
          .setTitle("Tillora POS " + manifest.versionName)
          .setDescription("Downloading a verified POS update")
          .setMimeType(APK_MIME_TYPE)
          .setAllowedOverMetered(true)
          .setAllowedOverRoaming(false)
          .setNotificationVisibility(
              DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
          )
          .setDestinationInExternalFilesDir(
              activity,
              Environment.DIRECTORY_DOWNLOADS,
              filename
          );
      // The manifest and file are set before persistActiveDownload, which writes nothing unless a
      // manifest and a non-negative id are both present.
      activeManifest = manifest;
      activeApkFile = apkFile;
      activeDownloadId = downloadManager.enqueue(request);
      persistActiveDownload(filename);
      showToast("Tillora POS update is downloading.");
    } catch (Exception ignored) {
      // If building or enqueuing the request throws, the fields go back to the idle state so
      // checks can run again.
      activeManifest = null;
      activeApkFile = null;
      activeDownloadId = -1L;
      showToast("Could not start the update download.");
    }
  }

  private void handleDownloadComplete() {
    // The fields and persisted keys are copied and cleared first, so a second call, from a
    // broadcast after restore's posted call, finds nulls and only shows the failure toast.
    UpdateManifest manifest = activeManifest;
    File apkFile = activeApkFile;
    long completedDownloadId = activeDownloadId;
    activeManifest = null;
    activeApkFile = null;
    activeDownloadId = -1L;
    clearPersistedDownload();
    if (manifest == null || apkFile == null || !downloadSucceeded(completedDownloadId)) {
      showToast("The Tillora POS update download failed.");
      return;
    }

    // Verification hashes and parses the whole APK, so it runs on the worker rather than the main
    // thread.
    executor.execute(() -> {
      try {
        verifyDownloadedApk(apkFile, manifest);
        mainHandler.post(() -> requestInstall(apkFile, manifest.versionName));
      } catch (Exception ignored) {
        // A file that fails any check is deleted so it cannot be installed later.
        if (apkFile.exists()) apkFile.delete();
        mainHandler.post(() -> showToast("The downloaded update could not be verified."));
      }
    });
  }

  private boolean downloadSucceeded(long downloadId) {
    return getDownloadStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL;
  }

  private int getDownloadStatus(long downloadId) {
    // -1 covers a missing manager, a negative id, no matching row and no status column; callers
    // treat it as not successful.
    if (downloadManager == null || downloadId < 0) return -1;
    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
    try (Cursor cursor = downloadManager.query(query)) {
      if (cursor == null || !cursor.moveToFirst()) return -1;
      int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
      return statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
    }
  }

  private void persistActiveDownload(String fileName) {
    if (activeManifest == null || activeDownloadId < 0) return;
    preferences.edit()
        .putLong(ACTIVE_DOWNLOAD_ID_KEY, activeDownloadId)
        .putString(ACTIVE_DOWNLOAD_MANIFEST_KEY, activeManifest.toJson().toString())
        .putString(ACTIVE_DOWNLOAD_FILE_KEY, fileName)
        .commit();
  }

  private void restoreActiveDownload() {
    long downloadId = preferences.getLong(ACTIVE_DOWNLOAD_ID_KEY, -1L);
    String manifestJson = preferences.getString(ACTIVE_DOWNLOAD_MANIFEST_KEY, "");
    String fileName = preferences.getString(ACTIVE_DOWNLOAD_FILE_KEY, "");
    // If any key is missing or empty, all three are cleared so no partial record is left.
    if (downloadId < 0
        || manifestJson == null
        || manifestJson.isEmpty()
        || fileName == null
        || fileName.isEmpty()) {
      clearPersistedDownload();
      return;
    }

    try {
      File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      if (directory == null) {
        clearPersistedDownload();
        return;
      }
      activeDownloadId = downloadId;
      activeManifest = UpdateManifest.fromJson(new JSONObject(manifestJson));
      activeApkFile = new File(directory, fileName);

      // A successful download is handled through a post, so it runs after the constructor returns;
      // a pending, paused or running status keeps the restored fields and waits for the broadcast.
      int status = getDownloadStatus(downloadId);
      if (status == DownloadManager.STATUS_SUCCESSFUL) {
        mainHandler.post(this::handleDownloadComplete);
      } else if (status == DownloadManager.STATUS_FAILED || status == -1) {
        if (activeApkFile.exists()) activeApkFile.delete();
        activeDownloadId = -1L;
        activeManifest = null;
        activeApkFile = null;
        clearPersistedDownload();
      }
    } catch (Exception ignored) {
      activeDownloadId = -1L;
      activeManifest = null;
      activeApkFile = null;
      clearPersistedDownload();
    }
  }

  private void clearPersistedDownload() {
    preferences.edit()
        .remove(ACTIVE_DOWNLOAD_ID_KEY)
        .remove(ACTIVE_DOWNLOAD_MANIFEST_KEY)
        .remove(ACTIVE_DOWNLOAD_FILE_KEY)
        .apply();
  }

  private void verifyDownloadedApk(File apkFile, UpdateManifest manifest)
      throws Exception {
    // Checks run cheapest first (length, full-file SHA-256, parsed identity, certificates), and
    // any mismatch throws SecurityException.
    if (!apkFile.isFile() || apkFile.length() != manifest.size) {
      throw new SecurityException("APK size mismatch");
    }
    if (!manifest.sha256.equals(sha256(apkFile))) {
      throw new SecurityException("APK checksum mismatch");
    }

    PackageManager packageManager = activity.getPackageManager();
    PackageInfo archiveInfo = getArchivePackageInfo(packageManager, apkFile);
    PackageInfo installedInfo = getInstalledPackageInfo(packageManager);
    // The versionCode must equal the manifest's and still exceed the running build: 30060 passes
    // against 30059, while 30059 itself fails.
    if (archiveInfo == null
        || !manifest.packageName.equals(archiveInfo.packageName)
        || getLongVersionCode(archiveInfo) != manifest.versionCode
        || getLongVersionCode(archiveInfo) <= BuildConfig.VERSION_CODE) {
      throw new SecurityException("APK identity mismatch");
    }
    // The sets of certificate digests must be equal, so the APK must be signed by the same
    // certificates the installed app reports.
    if (!signatureDigests(archiveInfo).equals(signatureDigests(installedInfo))) {
      throw new SecurityException("APK signing certificate mismatch");
    }
  }

  private PackageInfo getArchivePackageInfo(PackageManager packageManager, File apkFile) {
    // From P on, GET_SIGNING_CERTIFICATES fills signingInfo; before that, GET_SIGNATURES fills the
    // signatures field that signatureDigests reads.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    return packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
  }

  private PackageInfo getInstalledPackageInfo(PackageManager packageManager)
      throws Exception {
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    return packageManager.getPackageInfo(activity.getPackageName(), flags);
  }

  private Set<String> signatureDigests(PackageInfo packageInfo) throws Exception {
    android.content.pm.Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) {
        throw new SecurityException("Missing APK signing information");
      }
      // With several signers the current signers are compared; with one, the whole rotation
      // history is, so the two lineages must match exactly.
      signatures = packageInfo.signingInfo.hasMultipleSigners()
          ? packageInfo.signingInfo.getApkContentsSigners()
          : packageInfo.signingInfo.getSigningCertificateHistory();
    } else {
      signatures = packageInfo.signatures;
    }
    if (signatures == null || signatures.length == 0) {
      throw new SecurityException("Missing APK signature");
    }
    // A set, so the order of signatures does not matter and duplicates collapse.
    Set<String> digests = new HashSet<>();
    for (android.content.pm.Signature signature : signatures) {
      digests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    }
    return digests;
  }

  private long getLongVersionCode(PackageInfo packageInfo) {
    // Before P only the int versionCode exists, and it is widened to long.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode()
        : packageInfo.versionCode;
  }

  private void requestInstall(File apkFile, String versionName) {
    if (!canUseActivity()) return;
    // From O on, installing from this app needs the per-app unknown-sources permission; without it
    // the file is parked until onResume finds the permission granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      pendingInstallFile = apkFile;
      waitingForInstallPermission = true;
      new AlertDialog.Builder(activity)
          .setTitle("Allow this update")
          .setMessage(
              "Android needs permission for Tillora POS to open its verified version "
                  + versionName + " installer."
          )
          .setNegativeButton("Not now", (ignored, which) -> {
            // Declining drops the pending state; the verified APK stays on disk but is not offered
            // again.
            waitingForInstallPermission = false;
            pendingInstallFile = null;
          })
          .setPositiveButton("Open settings", (ignored, which) ->
              openInstallPermissionSettings()
          )
          .show();
      return;
    }
    launchInstaller(apkFile);
  }

  private void openInstallPermissionSettings() {
    try {
      // The package: URI opens the permission page for this app alone; if no activity handles it,
      // the pending state is dropped and a toast explains the manual step.
      Intent intent = new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())
      );
      activity.startActivity(intent);
    } catch (Exception ignored) {
      waitingForInstallPermission = false;
      pendingInstallFile = null;
      showToast("Open Android settings and allow Tillora POS to install updates.");
    }
  }

  private void launchInstaller(File apkFile) {
    try {
      // The authority is this package name plus ".updates"; getUriForFile throws if no provider
      // with that authority covers the file, and that is caught below.
      Uri apkUri = FileProvider.getUriForFile(
          activity,
          activity.getPackageName() + ".updates",
          apkFile
      );
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
          .setDataAndType(apkUri, APK_MIME_TYPE)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(intent);
    } catch (Exception ignored) {
      showToast("Could not open the Android update installer.");
    }
  }

  private boolean canUseActivity() {
    return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
  }

  private void showToast(String message) {
    if (!canUseActivity()) return;
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  private static void requireTrustedUpdateUrl(URL url) {
    if (!"https".equalsIgnoreCase(url.getProtocol())
        || !UPDATE_HOST.equalsIgnoreCase(url.getHost())
        || !url.getPath().startsWith(UPDATE_PATH_PREFIX)) {
      throw new SecurityException("Untrusted update URL");
    }
  }

  private static String readLimitedUtf8(InputStream input, int maxBytes)
      throws Exception {
    byte[] buffer = new byte[4096];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int totalRead = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      // The total is checked before writing, so at most maxBytes are buffered: a body of exactly
      // 65,536 bytes is accepted and 65,537 rejected.
      totalRead += read;
      if (totalRead > maxBytes) {
        throw new IllegalStateException("Update manifest is too large");
      }
      output.write(buffer, 0, read);
    }
    // Decoding happens once at the end, so a multi-byte UTF-8 character split across two reads
    // still decodes correctly.
    return output.toString(StandardCharsets.UTF_8.name());
  }

  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[8192];
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // value & 0xff turns a signed byte such as -1 into 255, so %02x gives "ff" rather than a
      // sign-extended value.
      builder.append(String.format(Locale.US, "%02x", value & 0xff));
    }
    return builder.toString();
  }

  /**
   * An immutable copy of the validated manifest fields; toJson and fromJson round-trip it through
   * preferences, and schemaVersion is not kept.
   */
  private static final class UpdateManifest {
    final String packageName;
    final String versionName;
    final long versionCode;
    final String url;
    final String sha256;
    final long size;

    UpdateManifest(
        String packageName,
        String versionName,
        long versionCode,
        String url,
        String sha256,
        long size
    ) {
      this.packageName = packageName;
      this.versionName = versionName;
      this.versionCode = versionCode;
      this.url = url;
      this.sha256 = sha256;
      this.size = size;
    }

    JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("packageName", packageName);
        json.put("versionName", versionName);
        json.put("versionCode", versionCode);
        json.put("url", url);
        json.put("sha256", sha256);
        json.put("size", size);
      } catch (Exception e) {
        throw new IllegalStateException("Could not persist Android update", e);
      }
      return json;
    }

    /**
     * Applies none of fetchManifest's checks; missing keys become empty strings or 0, which later
     * make verifyDownloadedApk fail.
     */
    static UpdateManifest fromJson(JSONObject json) {
      return new UpdateManifest(
          json.optString("packageName", ""),
          json.optString("versionName", ""),
          json.optLong("versionCode", 0L),
          json.optString("url", ""),
          json.optString("sha256", ""),
          json.optLong("size", 0L)
      );
    }
  }
}

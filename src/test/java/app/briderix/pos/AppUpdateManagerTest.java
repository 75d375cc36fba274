package app.briderix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.UpdateServer;

/** The updater's jobs through MainActivity, against the stand-in update server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
  private static final Path SERVED = Paths.get("target/update-root/pos/stable");
  private static final String APK_URL = "https://updates.vendor.example/pos/stable/briderix-pos-30060.apk";
  private static final byte[] APK = "the 3.0.60 package".getBytes(StandardCharsets.UTF_8);
  private static boolean serving;

  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void serveNothingYet() throws Exception {
    if (!serving) {
      try {
        UpdateServer.start(443, Paths.get("target/update-root"), System.getProperty("update.keystore"),
            System.getProperty("update.keystore.password").toCharArray());
      } catch (BindException alreadyServedByAnotherTestClassLoader) {
        // The same folder is served.
      }
      serving = true;
    }
    Files.createDirectories(SERVED);
    Files.write(SERVED.resolve("briderix-pos-30060.apk"), APK);
    Files.deleteIfExists(SERVED.resolve("latest-android.json"));
  }

  private static JSONObject manifest(long versionCode) throws Exception {
    StringBuilder sha256 = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(APK)) {
      sha256.append(String.format("%02x", value & 0xff));
    }
    return new JSONObject()
        .put("schemaVersion", 1)
        .put("packageName", "app.briderix.pos")
        .put("versionName", "3.0." + (versionCode - 30000))
        .put("versionCode", versionCode)
        .put("url", APK_URL)
        .put("sha256", sha256.toString())
        .put("size", APK.length);
  }

  private static void serve(JSONObject manifest) throws Exception {
    Files.write(SERVED.resolve("latest-android.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void launch() throws Exception {
    controller = MainActivityTest.launch();
    activity = controller.get();
    drainUpdater();
  }

  private AppUpdateManager updater() throws Exception {
    return MainActivityTest.field(activity, "updateManager");
  }

  private void drainUpdater() throws Exception {
    MainActivityTest.drain(updater(), "executor");
  }

  private SharedPreferences preferences() {
    return activity.getSharedPreferences("briderix_android_updater", Context.MODE_PRIVATE);
  }

  private DownloadManager downloads() {
    return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
  }

  /** Clicks "Download update" in the offer and answers the download's id. */
  private long download() throws Exception {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    drainUpdater();
    return preferences().getLong("active_download_id", -1L);
  }

  /** Does what the DownloadManager does when it has fetched the file, and returns the file. */
  private File finishDownload(long id, byte[] bytes) throws Exception {
    DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
    File file = new File(shadowOf(request).getDestination().getPath());
    Files.write(file.toPath(), bytes);
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    return file;
  }

  private void broadcastCompletion(long id) throws Exception {
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    drainUpdater();
  }

  /** The package manager reports the downloaded file as 3.0.60, signed like the installed app. */
  private void packageManagerKnows(File apk, boolean mayInstall) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = "app.briderix.pos";
    archive.setLongVersionCode(30060);
    archive.signingInfo = signedBy("0a0b0c");
    shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("app.briderix.pos").signingInfo =
        signedBy("0a0b0c");
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
  }

  private static SigningInfo signedBy(String certificate) {
    SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature(certificate)});
    return signingInfo;
  }

  /** The last activity started since the last call with this action, or null. */
  private static Intent started(MainActivity activity, String action) {
    Intent found = null;
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
      if (action.equals(intent.getAction())) found = intent;
    }
    return found;
  }

  private static void assertInstallerOpened(Intent installer) {
    assertNotNull(installer);
    assertEquals("content://app.briderix.pos.updates/updates/tillora-pos-update-30060.apk",
        installer.getData().toString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void checkOffersTheNewerVersionThatTheUpdateHostServes() throws Exception {
    serve(manifest(30060));
    launch();

    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(offer.isShowing());
    assertTrue(shadowOf(offer).getMessage().toString().startsWith("Version 3.0.60 is ready."));
  }

  @Test
  public void downloadUpdateEnqueuesTheApkAndARecreatedActivityPicksItUp() throws Exception {
    serve(manifest(30060));
    launch();
    long id = download();

    assertEquals(1, shadowOf(downloads()).getRequestCount());
    DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
    assertEquals(APK_URL, shadowOf(request).getUri().toString());
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/tillora-pos-update-30060.apk"));

    packageManagerKnows(finishDownload(id, APK), true);
    controller.pause().stop().destroy();
    launch();

    assertInstallerOpened(started(activity, Intent.ACTION_INSTALL_PACKAGE));
  }

  @Test
  public void completedDownloadOpensTheInstallerThroughTheFileProvider() throws Exception {
    serve(manifest(30060));
    launch();
    long id = download();
    packageManagerKnows(finishDownload(id, APK), true);

    broadcastCompletion(id);

    assertInstallerOpened(started(activity, Intent.ACTION_INSTALL_PACKAGE));
    assertEquals(-1L, preferences().getLong("active_download_id", -1L));
  }

  @Test
  public void rejectedManifestsOfferNothing() throws Exception {
    launch();
    JSONObject[] rejected = {
        manifest(30060).put("packageName", "app.other.pos"),
        manifest(30060).put("sha256", "not-a-hash"),
        manifest(30060).put("url", APK_URL.replace("https:", "http:")),
        manifest(30060).put("url", APK_URL.replace("updates.vendor.example", "cdn.vendor.example")),
        manifest(30060).put("padding", "x".repeat(64 * 1024)),
    };
    for (JSONObject manifest : rejected) {
      serve(manifest);
      updater().checkForUpdates();
      drainUpdater();
      assertNull(manifest.toString(), ShadowAlertDialog.getLatestAlertDialog());
    }

    // A rejected manifest stores no check time, so a good one is fetched at once.
    serve(manifest(30060));
    updater().checkForUpdates();
    drainUpdater();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void aManifestThatIsNotNewerIsRecordedAndTheNextCheckWaitsSixHours() throws Exception {
    serve(manifest(30059));
    launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(preferences().getLong("last_successful_check_at", 0L) > 0);

    serve(manifest(30060));
    updater().checkForUpdates();
    drainUpdater();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void badOrForeignCompletionsInstallNothing() throws Exception {
    serve(manifest(30060).put("size", APK.length + 1));
    launch();
    long id = download();
    File apk = finishDownload(id, APK);
    packageManagerKnows(apk, true);

    broadcastCompletion(id + 1);
    assertTrue(apk.exists());
    assertEquals(id, preferences().getLong("active_download_id", -1L));

    broadcastCompletion(id);
    assertFalse("a file of the wrong size is deleted", apk.exists());
    assertNull(started(activity, Intent.ACTION_INSTALL_PACKAGE));

    serve(manifest(30060));
    preferences().edit().clear().commit();
    updater().checkForUpdates();
    drainUpdater();
    id = download();
    apk = finishDownload(id, "the 3.0.60 packagf".getBytes(StandardCharsets.UTF_8));
    broadcastCompletion(id);
    assertFalse("a file with the wrong hash is deleted", apk.exists());
    assertNull(started(activity, Intent.ACTION_INSTALL_PACKAGE));
  }

  @Test
  public void withoutTheInstallPermissionSettingsOpenAndResumeInstalls() throws Exception {
    serve(manifest(30060));
    launch();
    long id = download();
    packageManagerKnows(finishDownload(id, APK), false);
    broadcastCompletion(id);

    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Allow this update", shadowOf(ask).getTitle().toString());
    assertNull(started(activity, Intent.ACTION_INSTALL_PACKAGE));
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("package:app.briderix.pos", started(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    assertInstallerOpened(started(activity, Intent.ACTION_INSTALL_PACKAGE));
  }
}

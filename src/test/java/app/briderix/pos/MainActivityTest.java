package app.briderix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchShowsThePosPageWithThePrinterBridgeAndUpdaterJoined() throws Exception {
    MainActivity activity = launch().get();
    WebView webView = webView(activity);

    assertTrue(shadowOf(webView).getJavascriptInterface("BriderixAndroidPrinter")
        instanceof BriderixAndroidPrinterBridge);
    assertEquals("https://pos.vendor.example/", shadowOf(webView).getLastLoadedUrl());
    File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
    assertEquals("content://app.briderix.pos.updates/updates/update.apk",
        FileProvider.getUriForFile(activity, "app.briderix.pos.updates", apk).toString());
  }

  /**
   * Launches MainActivity as the host does. FileProvider keeps the folders it resolved in a static
   * cache, while Robolectric gives each test a new external files folder: the cache is emptied first.
   */
  static ActivityController<MainActivity> launch() throws Exception {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static WebView webView(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The value of a private field, such as the activity's updater or a part's executor. */
  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(owner);
  }

  /** Runs what the main thread holds, waits for what that queued on owner's executor, then runs what it posted. */
  static void drain(Object owner, String executorName) throws Exception {
    ExecutorService executor = field(owner, executorName);
    shadowOf(Looper.getMainLooper()).idle();
    executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }
}

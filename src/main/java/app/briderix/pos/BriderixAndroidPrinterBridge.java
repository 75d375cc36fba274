/*
 * Exposes Bluetooth receipt printing to JavaScript running in a WebView. Script calls
 * listPairedPrinters to get bonded device names, then printReceipt or printReceiptAsync with a
 * JSON payload. Both print calls go through performPrint, which checks the adapter and
 * permissions, picks a bonded device with findPrinter, builds a byte stream and writes it over an
 * RFCOMM socket. Every outcome is returned as a JSON string with success and mode fields, plus an
 * error message on failure. Async prints run one at a time and report back through a global
 * JavaScript callback until shutdown stops both executors.
 */
package app.briderix.pos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BriderixAndroidPrinterBridge {
  /**
   * Service UUID for the RFCOMM socket opened on each print; it is the well-known Serial Port
   * Profile identifier.
   */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final Context context;
  private final WebView webView;
  /**
   * A single thread, so queued async prints run one at a time in submission order.
   */
  private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
  /**
   * A separate thread that closes a socket whose connect() has not finished in time; it cannot be
   * the print thread, which is blocked inside connect().
   */
  private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();

  public BriderixAndroidPrinterBridge(Context context, WebView webView) {
    // Keeps the application context rather than the one passed in, so an activity context is not
    // retained by the bridge.
    this.context = context.getApplicationContext();
    this.webView = webView;
  }

  @JavascriptInterface
  public String listPairedPrinters() {
    try {
      BluetoothAdapter adapter = getBluetoothAdapter();
      if (adapter == null) return error("This Android device does not support Bluetooth.");
      if (!adapter.isEnabled()) return error("Turn on Bluetooth to connect a receipt printer.");
      if (!hasBluetoothPermission()) return error("Allow nearby device access to use a Bluetooth printer.");

      JSONArray printers = new JSONArray();
      // Only names are returned, and devices with a null or blank name are left out, so the list
      // can be shorter than the bonded set.
      for (BluetoothDevice device : getBondedDevices(adapter)) {
        String name = safeDeviceName(device);
        if (!name.isEmpty()) printers.put(name);
      }

      JSONObject response = new JSONObject();
      response.put("success", true);
      response.put("mode", "android_bluetooth");
      response.put("printers", printers);
      return response.toString();
    } catch (Exception error) {
      return error("Could not format paired printers.");
    }
  }

  @JavascriptInterface
  public String printReceipt(String payloadJson) {
    // Runs the whole print, including a connect that may last until the timeout, on the calling
    // JavaScript bridge thread before returning.
    return performPrint(payloadJson);
  }

  @JavascriptInterface
  public void printReceiptAsync(String payloadJson, String callbackId) {
    // A null callback id becomes empty, which deliverResult treats as no callback: the print still
    // happens but its result is dropped.
    String safeCallbackId = callbackId == null ? "" : callbackId;
    printExecutor.execute(() -> deliverResult(safeCallbackId, performPrint(payloadJson)));
  }

  private String performPrint(String payloadJson) {
    try {
      // A null payload parses as an empty object and ends at the empty-content error; malformed
      // JSON throws and falls to the generic failure below.
      JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      String content = payload.optString("content", "").trim();
      String requestedPrinterName = payload.optString("printerName", "").trim();
      // Copies are clamped to 1..5: 0 or -2 becomes 1, 9 becomes 5, and a missing value defaults
      // to 1.
      int copies = Math.max(1, Math.min(5, payload.optInt("copies", 1)));
      boolean openDrawer = payload.optBoolean("openDrawer", false);
      if (content.isEmpty()) return error("Invalid receipt print request.");

      BluetoothAdapter adapter = getBluetoothAdapter();
      if (adapter == null || !adapter.isEnabled()) return error("Bluetooth is not available or turned off.");
      if (!hasBluetoothPermission()) return error("Bluetooth printer permission was denied.");

      BluetoothDevice printer = findPrinter(adapter, requestedPrinterName);
      if (printer == null) {
        return error("Could not print. Check that the printer is on, paired and not connected to another device.");
      }

      // The bytes are built before any socket opens, so the connection is held only for the write.
      byte[] receiptBytes = buildEscPosReceipt(content, copies, openDrawer);
      // On Android 12 and later cancelDiscovery needs scan permission, so it is skipped without
      // it; otherwise any running discovery is stopped before connecting.
      if (hasBluetoothScanPermission()) adapter.cancelDiscovery();

      try (BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SPP_UUID)) {
        // Closing the socket aborts a connect() that takes too long.
        ScheduledFuture<?> timeout = timeoutExecutor.schedule(() -> {
          try {
            socket.close();
          } catch (Exception ignored) {
            // The print attempt is already finishing or failing.
          }
        }, 6, TimeUnit.SECONDS);
        // If the timer fires first, connect() throws, the outer catch reports a generic failure,
        // and try-with-resources closes the socket again.
        socket.connect();
        // cancel(false) stops a pending close without interrupting one that is already running.
        timeout.cancel(false);
        OutputStream output = socket.getOutputStream();
        output.write(receiptBytes);
        output.flush();
      }

      JSONObject response = new JSONObject();
      response.put("success", true);
      response.put("mode", "android_bluetooth");
      return response.toString();
    } catch (Exception error) {
      return error("Bluetooth printing failed.");
    }
  }

  private void deliverResult(String callbackId, String resultJson) {
    if (callbackId.isEmpty() || webView == null) return;
    try {
      // Both values become JavaScript string literals, so the callback receives the id and the
      // result JSON as strings and must parse the result itself.
      String safeCallbackId = JSONObject.quote(callbackId);
      String safeResultLiteral = JSONObject.quote(resultJson == null ? "" : resultJson);
      // evaluateJavascript must run on the WebView's UI thread, while this method runs on the
      // print executor, hence post; the guard on the global function makes the call a no-op when
      // the page has not defined it.
      webView.post(() -> webView.evaluateJavascript(
        "window.__briderixAndroidPrinterComplete && window.__briderixAndroidPrinterComplete("
          + safeCallbackId + "," + safeResultLiteral + ")",
        null
      ));
    } catch (Exception ignored) {
      // Result delivery is best-effort.
    }
  }

  public void shutdown() {
    // Queued async prints are discarded and never call back; a running one is sent an interrupt.
    printExecutor.shutdownNow();
    timeoutExecutor.shutdownNow();
  }

  private BluetoothAdapter getBluetoothAdapter() {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Falls back to the default adapter when the system service is unavailable; either path may
    // yield null, which callers treat as no Bluetooth.
    return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
  }

  private boolean hasBluetoothPermission() {
    // Before Android 12 the connect permission is not a runtime grant, so the check passes.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasBluetoothScanPermission() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
  }

  @SuppressLint("MissingPermission")
  private Set<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
    return adapter.getBondedDevices();
  }

  @SuppressLint("MissingPermission")
  private String safeDeviceName(BluetoothDevice device) {
    String name = device.getName();
    return name == null ? "" : name.trim();
  }

  /**
   * With a requested name, returns the first named bonded device whose lowercased name equals,
   * contains or is contained in it, else null: request "tm-m30" matches "Epson TM-m30 II", and
   * request "printer 58mm" matches a device named "Printer". Without a request, returns the first
   * device whose name looks like a printer, else the first named device, else null.
   */
  private BluetoothDevice findPrinter(BluetoothAdapter adapter, String requestedPrinterName) {
    String requested = normalize(requestedPrinterName);
    BluetoothDevice likelyPrinter = null;
    BluetoothDevice firstPaired = null;
    for (BluetoothDevice device : getBondedDevices(adapter)) {
      String name = safeDeviceName(device);
      // Unnamed devices can never be chosen, not even as the fallback.
      if (name.isEmpty()) continue;
      String normalizedName = normalize(name);
      if (firstPaired == null) firstPaired = device;
      if (likelyPrinter == null && looksLikePrinter(normalizedName)) likelyPrinter = device;
      if (!requested.isEmpty() && (
        normalizedName.equals(requested)
          || normalizedName.contains(requested)
          || requested.contains(normalizedName)
      )) {
        return device;
      }
    }
    // A requested name that matched nothing fails rather than falling back to another device.
    if (!requested.isEmpty()) return null;
    return likelyPrinter != null ? likelyPrinter : firstPaired;
  }

  private boolean looksLikePrinter(String normalizedName) {
    // Plain substring checks on the normalized name, so names such as "mpos" or "starlight" also
    // count.
    return normalizedName.contains("printer")
      || normalizedName.contains("pos")
      || normalizedName.contains("thermal")
      || normalizedName.contains("epson")
      || normalizedName.contains("bixolon")
      || normalizedName.contains("star")
      || normalizedName.contains("xprinter");
  }

  private String normalize(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.US).replaceAll("", "");
  }

  /**
   * Writes the drawer sequence once, before all copies, then for each copy a fixed prefix, the
   * UTF-8 content and a fixed trailer; two copies of a 10-byte text with the drawer give 5 + 2 ×
   * (2 + 10 + 4 + 3) = 43 bytes.
   */
  private byte[] buildEscPosReceipt(String content, int copies, boolean openDrawer) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if (openDrawer) output.write(new byte[] {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
    for (int copy = 0; copy < copies; copy++) {
      output.write(new byte[] {0x1B, 0x40});
      output.write(content.getBytes(StandardCharsets.UTF_8));
      output.write(new byte[] {0x0A, 0x0A, 0x0A, 0x0A});
      output.write(new byte[] {0x1D, 0x56, 0x00});
    }
    return output.toByteArray();
  }

  private String error(String message) {
    try {
      JSONObject response = new JSONObject();
      response.put("success", false);
      response.put("mode", "android_bluetooth");
      response.put("error", message);
      return response.toString();
    } catch (Exception error) {
      // Hand-written fallback with the same shape, used if building the JSON throws.
      return "{\"success\":false,\"mode\":\"android_bluetooth\",\"error\":\"Bluetooth printing failed.\"}";
    }
  }
}

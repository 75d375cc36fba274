package app.briderix.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BriderixAndroidPrinterBridgeTest.RecordingDevice.class)
public class BriderixAndroidPrinterBridgeTest {
  private static final byte[] INIT = {0x1B, 0x40};
  private static final byte[] FEED_AND_CUT = {0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x00};
  private static final byte[] DRAWER = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

  /** Records which paired device the bridge opened its socket to, and with which UUID. */
  @Implements(BluetoothDevice.class)
  public static class RecordingDevice extends ShadowBluetoothDevice {
    static BluetoothDevice connected;
    static UUID uuid;
    @RealObject BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID serviceUuid) throws IOException {
      connected = realDevice;
      uuid = serviceUuid;
      return super.createRfcommSocketToServiceRecord(serviceUuid);
    }
  }

  private MainActivity activity;
  private WebView webView;
  private BriderixAndroidPrinterBridge bridge;
  private BluetoothAdapter adapter;

  @Before
  public void launch() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    activity = MainActivityTest.launch().get();
    webView = MainActivityTest.webView(activity);
    bridge = (BriderixAndroidPrinterBridge) shadowOf(webView).getJavascriptInterface("BriderixAndroidPrinter");
    RecordingDevice.connected = null;
  }

  private BluetoothDevice[] pair(String... names) {
    LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
    for (int i = 0; i < names.length; i++) {
      BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
      shadowOf(device).setName(names[i]);
      devices.add(device);
    }
    shadowOf(adapter).setBondedDevices(devices);
    return devices.toArray(new BluetoothDevice[0]);
  }

  private static byte[] printed() throws Exception {
    InputStream sink = shadowOf(RecordingDevice.connected.createRfcommSocketToServiceRecord(RecordingDevice.uuid))
        .getOutputStreamSink();
    byte[] bytes = new byte[sink.available()];
    sink.read(bytes);
    return bytes;
  }

  private static byte[] receipt(String content, int copies) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int copy = 0; copy < copies; copy++) {
      bytes.write(INIT);
      bytes.write(content.getBytes("UTF-8"));
      bytes.write(FEED_AND_CUT);
    }
    return bytes.toByteArray();
  }

  @Test
  public void listPairedPrintersNamesTheNamedPairedDevices() throws Exception {
    pair("XP-58 Printer", "", "Kitchen");

    JSONObject result = new JSONObject(bridge.listPairedPrinters());

    assertEquals(true, result.getBoolean("success"));
    assertEquals("[\"XP-58 Printer\",\"Kitchen\"]", result.getJSONArray("printers").toString());
  }

  @Test
  public void listPairedPrintersAnswersWhyBluetoothCannotBeUsed() throws Exception {
    pair("XP-58 Printer");
    shadowOf(adapter).setEnabled(false);
    assertEquals("Turn on Bluetooth to connect a receipt printer.",
        new JSONObject(bridge.listPairedPrinters()).getString("error"));

    shadowOf(adapter).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    assertEquals("Allow nearby device access to use a Bluetooth printer.",
        new JSONObject(bridge.listPairedPrinters()).getString("error"));
  }

  @Test
  public void printReceiptSendsEscPosToTheNamedPrinter() throws Exception {
    BluetoothDevice[] devices = pair("Headset", "Counter");

    String result = bridge.printReceipt("{\"content\":\"Total 4.50\",\"printerName\":\"counter\",\"copies\":2}");

    assertEquals(true, new JSONObject(result).getBoolean("success"));
    assertEquals(devices[1], RecordingDevice.connected);
    assertEquals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), RecordingDevice.uuid);
    assertArrayEquals(receipt("Total 4.50", 2), printed());
  }

  @Test
  public void printReceiptClampsCopiesAndKicksTheDrawerFirst() throws Exception {
    pair("Counter");
    bridge.printReceipt("{\"content\":\"A\",\"copies\":9,\"openDrawer\":true}");
    byte[] expected = receipt("A", 5);
    byte[] withDrawer = Arrays.copyOf(DRAWER, DRAWER.length + expected.length);
    System.arraycopy(expected, 0, withDrawer, DRAWER.length, expected.length);
    assertArrayEquals(withDrawer, printed());

    ShadowBluetoothDevice.reset();
    bridge.printReceipt("{\"content\":\"A\",\"copies\":0}");
    assertArrayEquals(receipt("A", 1), printed());
  }

  @Test
  public void printReceiptWithoutANamePicksThePrinterOverAHeadsetPairedBefore() throws Exception {
    BluetoothDevice[] devices = pair("Pixel Buds", "TM-T20 Thermal");

    bridge.printReceipt("{\"content\":\"A\"}");

    assertEquals(devices[1], RecordingDevice.connected);
  }

  @Test
  public void printReceiptAnswersBadRequestsAndUnpairedPrinters() throws Exception {
    pair("Counter");
    assertEquals("Invalid receipt print request.",
        new JSONObject(bridge.printReceipt("{\"content\":\"  \"}")).getString("error"));
    assertEquals("Could not print. Check that the printer is on, paired and not connected to another device.",
        new JSONObject(bridge.printReceipt("{\"content\":\"A\",\"printerName\":\"Bar\"}")).getString("error"));
    assertNull(RecordingDevice.connected);
  }

  @Test
  public void printReceiptAsyncHandsTheResultToThePageCallback() throws Exception {
    pair("Counter");

    bridge.printReceiptAsync("{\"content\":\"A\"}", "job\"1");
    MainActivityTest.drain(bridge, "printExecutor");

    assertEquals("window.__briderixAndroidPrinterComplete && window.__briderixAndroidPrinterComplete("
            + "\"job\\\"1\",\"{\\\"success\\\":true,\\\"mode\\\":\\\"android_bluetooth\\\"}\")",
        shadowOf(webView).getLastEvaluatedJavascript());
    assertArrayEquals(receipt("A", 1), printed());
  }

  @Test
  public void printReceiptAsyncWithoutACallbackIdDeliversNothing() throws Exception {
    pair("Counter");

    bridge.printReceiptAsync("{\"content\":\"A\"}", "");
    MainActivityTest.drain(bridge, "printExecutor");

    assertArrayEquals(receipt("A", 1), printed());
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
  }
}

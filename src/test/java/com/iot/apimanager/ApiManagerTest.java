/*
 * Drives ApiManager under Robolectric and checks what each call leaves behind. Device commands are
 * read back as the broadcast intents recorded on the shadow application. MAC and Bluetooth
 * addresses come from files placed in a temporary folder, and IMEI and serial number from system
 * properties set by the test. Root shell jobs are judged by the files they write, and installs by
 * the package file under PM_DATA and the activity started afterwards. setUp builds a new
 * ApiManager for every test, and the application is also fresh for each test, so the broadcast
 * list always starts empty.
 */
package com.iot.apimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    /**
     * Gives each test its own directory, which JUnit deletes afterwards, so the files for
     * addresses, pins and APKs never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application application;
    private ApiManager api;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        api = new ApiManager(application);
    }

    /**
     * Robolectric keeps every broadcast sent through the application in the order it was sent, so
     * tests can check both the actions and their order by index.
     */
    private List<Intent> broadcasts() {
        return shadowOf(application).getBroadcastIntents();
    }

    /**
     * Throws if nothing was broadcast, because the index becomes -1; call it only after a call
     * that sends an intent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = broadcasts();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void givesVersion() {
        assertEquals("2020.04.10", api.GetVersion());
    }

    @Test
    public void shutdownRebootAndScreenshotSendTheirActions() {
        api.Shutdown();
        api.Reboot();
        api.SetScreenShot();
        List<Intent> sent = broadcasts();
        // The exact count of three shows that each call sends a single intent and nothing else.
        assertEquals(3, sent.size());
        assertEquals("com.action.shutdown", sent.get(0).getAction());
        assertEquals("com.action.reboot", sent.get(1).getAction());
        assertEquals("com.action.screenshot", sent.get(2).getAction());
    }

    @Test
    public void powerTimesSendHoursMinutesDayMaskAndEnable() {
        api.SetPowerOnTime(7, 30, new int[] {1, 0, 1, 0, 0, 0, 1}, true);
        Intent on = lastBroadcast();
        assertEquals("com.action.setPowerOn", on.getAction());
        assertEquals("7", on.getStringExtra("hours"));
        assertEquals("30", on.getStringExtra("minutes"));
        // The day mask is sent as one number in which element i adds 2^i: {1,0,1,0,0,0,1} gives 1
        // + 4 + 64 = 69. Every extra is a String, not an int.
        assertEquals("69", on.getStringExtra("total"));
        assertEquals("1", on.getStringExtra("enable"));

        // A null mask must not throw and is sent as total "0", and false is sent as enable "0".
        api.SetPowerOffTime(22, 5, null, false);
        Intent off = lastBroadcast();
        assertEquals("com.action.setPowerOff", off.getAction());
        assertEquals("22", off.getStringExtra("hours"));
        assertEquals("5", off.getStringExtra("minutes"));
        assertEquals("0", off.getStringExtra("total"));
        assertEquals("0", off.getStringExtra("enable"));
    }

    @Test
    public void barsAreShownAndHidden() {
        api.SetStatusBar(true);
        api.SetStatusBar(false);
        api.SetNavigationBar(true);
        api.SetNavigationBar(false);
        List<Intent> sent = broadcasts();
        assertEquals("com.action.showStatusBar", sent.get(0).getAction());
        assertEquals("com.action.hideStatusBar", sent.get(1).getAction());
        assertEquals("com.action.showNavigationBar", sent.get(2).getAction());
        assertEquals("com.action.hideNavigationBar", sent.get(3).getAction());
    }

    @Test
    public void dateAndTimeShareTheSetDateAction() {
        api.SetDate(2026, 12, 16);
        Intent date = lastBroadcast();
        assertEquals("com.action.setdate", date.getAction());
        assertEquals(2026, date.getIntExtra("set_year", -1));
        assertEquals(12, date.getIntExtra("set_month", -1));
        assertEquals(16, date.getIntExtra("set_day", -1));

        // SetTime reuses the date action and only sets hour and minute extras, so the receiver has
        // to tell the two calls apart by which extras are present.
        api.SetTime(8, 45);
        Intent time = lastBroadcast();
        assertEquals("com.action.setdate", time.getAction());
        assertEquals(8, time.getIntExtra("set_hourOfDay", -1));
        assertEquals(45, time.getIntExtra("set_minute", -1));
    }

    @Test
    public void usbModeSendsOnlyHostOrDevice() {
        api.SetUsbMode("host");
        api.SetUsbMode("device");
        api.SetUsbMode("otg");
        List<Intent> sent = broadcasts();
        // "otg" is neither "host" nor "device", so it sends no intent at all and the count stays
        // at two.
        assertEquals(2, sent.size());
        assertEquals("com.action.usb.host", sent.get(0).getAction());
        assertEquals("com.action.usb.device", sent.get(1).getAction());
    }

    @Test
    public void macAddressesComeFromNvram() throws Exception {
        File wifi = folder.newFile("WIFI");
        // The expected address is the six bytes that follow a four-byte prefix, so the bytes
        // before and after them must be ignored.
        Files.write(wifi.toPath(), new byte[] {1, 2, 3, 4, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff, 9});
        api.MAC_ADDRESS_FILENAME = wifi.getPath();
        assertEquals("aa:bb:cc:dd:ee:ff", api.getLocalMacAddress());

        File bt = folder.newFile("BT_Addr");
        Files.write(bt.toPath(), new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55});
        api.BT_ADDRESS_FILENAME = bt.getPath();
        assertEquals("00:11:22:33:44:55", api.getLocalBtAddress());

        // Seven bytes are too short for that prefix plus six bytes, so the expected result is an
        // empty string rather than an exception. A missing Bluetooth file is expected to give an
        // empty string too.
        Files.write(wifi.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7});
        assertEquals("", api.getLocalMacAddress());
        assertTrue(bt.delete());
        assertEquals("", api.getLocalBtAddress());
    }

    @Test
    public void imeiAndSerialComeFromSystemProperties() {
        SystemProperties.set("gsm.imei.slot1", "861234567890123");
        SystemProperties.set("gsm.imei.slot2", "861234567890456");
        SystemProperties.set("ro.serialno", "SN0042");
        assertEquals("861234567890123", api.getIMEI(1));
        assertEquals("861234567890456", api.getIMEI(2));
        // No property was set for slot 3, so getIMEI is expected to give an empty string, not
        // null.
        assertEquals("", api.getIMEI(3));
        assertEquals("SN0042", api.getSN());
    }

    // The root shell jobs run through the su and pm stand-ins in stubs/bin.

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The tests expect an install to leave a file named after the package in the directory given
     * by the PM_DATA environment variable, and an uninstall to remove it.
     */
    private File installed(String name) {
        return new File(System.getenv("PM_DATA"), name);
    }

    @Test
    public void gpioPinIsDrivenLast() throws Exception {
        File pin = folder.newFile("pin");
        // Points the pin path at a temp file so that the command written to it can be read back.
        // The file must then hold only the single line "-wdout 42 1" with its newline.
        api.GPIO_PATH = pin.getPath();
        api.SetGpioValue(42, 1);
        assertEquals("-wdout 42 1\n", read(pin));
    }

    @Test
    public void rootCommandRuns() throws Exception {
        File out = new File(folder.getRoot(), "out");
        // The output file is not created beforehand, so it exists only if the command really ran
        // through a shell that handles the > redirect. echo adds the trailing newline.
        api.RootCommand("echo ran > " + out.getPath());
        assertEquals("ran\n", read(out));
    }

    @Test
    public void installLaunchesTheInstalledPackage() throws Exception {
        File apk = folder.newFile("com.example.kiosk.apk");
        ComponentName main = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        // The activity and its MAIN/LAUNCHER filter are registered so the installed package has a
        // launch intent to resolve. The archive info maps the APK path to the package name.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.kiosk";
        packages.setPackageArchiveInfo(apk.getPath(), archive);

        assertTrue(api.InstallOnBackground(apk.getPath(), true));
        assertTrue(installed("com.example.kiosk").isFile());
        assertEquals(main, shadowOf(application).getNextStartedActivity().getComponent());

        assertFalse(api.InstallOnBackground(new File(folder.getRoot(), "none.apk").getPath(), true));
        // getNextStartedActivity consumed the earlier launch, so null here shows that a failed
        // install starts no activity.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void uninstallRemovesThePackage() throws Exception {
        File apk = folder.newFile("com.example.gone.apk");
        // Launch is false and no archive info or activity is registered, yet the test still
        // expects the install to succeed and leave "com.example.gone".
        assertTrue(api.InstallOnBackground(apk.getPath(), false));
        assertTrue(installed("com.example.gone").isFile());
        api.UninstallOnBackground("com.example.gone");
        assertFalse(installed("com.example.gone").exists());
    }
}

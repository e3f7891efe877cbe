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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The root shell jobs, run through the su and pm stand-ins in stubs/bin. */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application application;
    private ApiManager api;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        api = new ApiManager(application);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File installed(String name) {
        return new File(System.getenv("PM_DATA"), name);
    }

    @Test
    public void gpioPinIsDrivenLast() throws Exception {
        File pin = folder.newFile("pin");
        api.GPIO_PATH = pin.getPath();
        api.SetGpioValue(42, 1);
        assertEquals("-wdout 42 1\n", read(pin));
    }

    @Test
    public void rootCommandRuns() throws Exception {
        File out = new File(folder.getRoot(), "out");
        api.RootCommand("echo ran > " + out.getPath());
        assertEquals("ran\n", read(out));
    }

    @Test
    public void installLaunchesTheInstalledPackage() throws Exception {
        File apk = folder.newFile("com.example.kiosk.apk");
        ComponentName main = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        assertTrue(api.InstallOnBackground(apk.getPath(), true));
        assertTrue(installed("com.example.kiosk").isFile());
        assertEquals(main, shadowOf(application).getNextStartedActivity().getComponent());

        assertFalse(api.InstallOnBackground(new File(folder.getRoot(), "none.apk").getPath(), true));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void uninstallRemovesThePackage() throws Exception {
        File apk = folder.newFile("com.example.gone.apk");
        assertTrue(api.InstallOnBackground(apk.getPath(), false));
        assertTrue(installed("com.example.gone").isFile());
        api.UninstallOnBackground("com.example.gone");
        assertFalse(installed("com.example.gone").exists());
    }
}

/*
 * Drives PlayInstaller through Phone on the internal route, where commands run through the phone's
 * privileged runner instead of the system installer's install and uninstall requests. Each test
 * starts from the same emptied external storage. The install test builds real APKs, puts them with
 * an installation file, and checks three things: device command groups run before and after the
 * package work, APK copies are cleaned up, and unsigned APKs or an unusable copy folder end in
 * failure. The second test checks reboot and uninstall on an installed package.
 */
package com.renladex.playinstaller21;

import static com.renladex.playinstaller21.InstallationFixture.apk;
import static com.renladex.playinstaller21.InstallationFixture.apkModule;
import static com.renladex.playinstaller21.InstallationFixture.installed;
import static com.renladex.playinstaller21.InstallationFixture.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renladex.playinstaller21.phone.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The internal route: stubs/bin, with the phone's privileged runner, pm and reboot, is on PATH. */
@RunWith(RobolectricTestRunner.class)
public class InternalRouteTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Holds the system installer requests Phone records; staying empty shows the runner did the
     * work.
     */
    private final Phone phone = new Phone();

    @Before
    public void emptyExternalStorage() throws Exception {
        // PlayInstaller keeps its storage paths in constants, so every test must see the same
        // folder, emptied.
        InstallationFixture.emptyExternalStorage();
    }

    @Test
    public void installRunsTheDevicesCommandsAroundPmWhichRefusesAnUnsignedApk() throws Exception {
        File folder = temporary.newFolder();
        File signed = apk(folder, "com.example.signed", 2, true);
        File log = temporary.newFile();
        // The last command writes its output only after two silent seconds, as a slow command does.
        String groups = "<Device model=\"Pocket Phone\"><PreInstallationGroup>pre</PreInstallationGroup>"
                + "<PostInstallationGroup>post</PostInstallationGroup></Device>"
                + "<PreInstallation group=\"pre\"><Command>echo one >> " + log + "</Command></PreInstallation>"
                + "<PostInstallation group=\"post\"><Command supressError=\"true\">false</Command>"
                + "<Command>sleep 2; echo slow; echo two >> " + log + "</Command></PostInstallation>";
        put(folder, groups + apkModule("Signed", signed, ""));
        // checkSupportedDevice compares the Device model to Build.MODEL ignoring case, so this
        // makes the pre and post groups apply.
        ShadowBuild.setModel("Pocket Phone");

        assertTrue(Phone.describe(phone.operate(Phone.start().get(), "install")).startsWith("Install successful"));
        // "one" proves the pre group ran, and "two" proves the post group went on past the failing
        // command marked supressError and waited out the slow one.
        assertEquals("one\ntwo\n", Files.readString(log.toPath()));
        assertTrue(phone.requests.isEmpty());
        // An empty pocket/install folder shows the APK copies made for installing are removed
        // afterwards.
        assertArrayEquals(new String[0], new File(Environment.getExternalStorageDirectory(), "pocket/install").list());

        put(folder, groups + apkModule("Unsigned", apk(folder, "com.example.unsigned", 1, false), ""));
        // The same groups with an unsigned APK: pm refuses it, so the whole install fails.
        assertTrue(Phone.describe(phone.operate(Phone.start().get(), "install")).startsWith("Installation failed"));

        // Without a folder for the APK's copy, the install fails instead of waiting.
        InstallationFixture.emptyExternalStorage();
        File copies = new File(Environment.getExternalStorageDirectory(), "pocket/install");
        copies.getParentFile().mkdirs();
        // A plain file where the copies folder belongs keeps its folders from being made.
        Files.writeString(copies.toPath(), "a file");
        put(folder, apkModule("Signed", signed, ""));
        assertTrue(Phone.describe(phone.operate(Phone.start().get(), "install")).startsWith("Installation failed"));
    }

    @Test
    public void rebootAndUninstallRunThroughTheRunner() throws Exception {
        File folder = temporary.newFolder();
        File pocket = apk(folder, "com.example.pocket", 1, true);
        installed(pocket);
        put(folder, apkModule("TEMS Pocket", pocket, ""));
        PlayInstaller installer = Phone.start().get();

        assertNull(phone.operate(installer, "reboot"));
        // No toast, unlike the system route, where a reboot asks for a manual restart.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.describe(phone.operate(installer, "uninstall")).startsWith("Uninstall successful"));
        assertTrue(phone.requests.isEmpty());
    }
}

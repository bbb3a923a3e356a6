/*
 * Runs PlayInstaller and PlayUpdate on the system installer route, where Phone records and answers
 * each install or uninstall request. The tests put real APKs, files and an installation file on
 * the shared external storage, start the activity, and compare Phone's text of the screen, the
 * result dialogs and toasts. They cover module statuses and enabled operations, device and
 * controller filtering of modules, and mount and permission failures. They also cover backups
 * before install, a refused replacement falling back to uninstall and install, uninstall, the
 * operation broadcast's receivers, manual reboot and update checks.
 */
package com.renladex.playinstaller21;

import static com.renladex.playinstaller21.InstallationFixture.apk;
import static com.renladex.playinstaller21.InstallationFixture.apkModule;
import static com.renladex.playinstaller21.InstallationFixture.fileModule;
import static com.renladex.playinstaller21.InstallationFixture.installed;
import static com.renladex.playinstaller21.InstallationFixture.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.renladex.playinstaller21.phone.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** PlayInstaller and PlayUpdate on the system installer route: stubs/bin is not on PATH. */
@RunWith(RobolectricTestRunner.class)
public class PlayInstallerTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Phone phone = new Phone();

    @Before
    public void emptyExternalStorage() throws Exception {
        InstallationFixture.emptyExternalStorage();
    }

    private PackageManager packageManager() {
        // Robolectric's package manager, in which Phone's installs and uninstalls are checked.
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    private static String latestDialog() {
        // Phone's text of the newest alert dialog, where results and mount errors are shown.
        return Phone.describe(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startShowsEachModulesStatusAndEnablesTheOperationsThatFit() throws Exception {
        File folder = temporary.newFolder();
        File older = apk(folder, "com.example.older", 5, false);
        // Version 4 installed against 5 available makes "Older" an upgrade.
        installed(apk(temporary.newFolder(), "com.example.older", 4, false));
        File current = apk(folder, "com.example.current", 2, false);
        installed(current);
        Files.writeString(new File(folder, "settings.cfg").toPath(), "new");
        File output = temporary.newFile();
        put(folder, apkModule("Older", older, "") + apkModule("Current", current, "")
                + fileModule("Settings", "settings.cfg", output));

        // Phone.screen gives the list of modules and the operation buttons as text, compared piece
        // by piece below.
        String screen = Phone.screen(Phone.start().get());

        assertTrue(screen, screen.contains("Older (APK)\n--- Installed version:4.0 (4)\n--- Available version:5.0 (5)\n"
                + "--- Status: Upgrade possible"));
        assertTrue(screen, screen.contains("Current (APK)\n--- Installed version:2.0 (2)\n--- Available version:2.0 (2)\n"
                + "--- Status: Up to date"));
        // File modules show a digest of the current output file and of the input in the expansion
        // folder; these differ, so the module can be upgraded.
        assertTrue(screen, screen.contains("Settings (File)\n--- Installed version: D41D8CD98F00B204E9800998ECF8427E\n"
                + "--- Available version: 22AF645D1859CB5CA6DA0C484F1F37EA\n--- Status: Upgrade possible"));
        // At least one upgrade and nothing to install gives the Upgrade label; Reboot stays
        // disabled until every module is up to date.
        assertTrue(screen, screen.endsWith("Operations: Packages needs to be upgraded.\n"
                + "[Upgrade] enabled\n[Uninstall] enabled\n[Reboot] disabled"));

        // A new package makes it an install, and a missing file an error.
        File fresh = apk(folder, "com.example.fresh", 3, false);
        // The installation file is replaced, so only these two modules are listed.
        put(folder, apkModule("Fresh", fresh, "") + fileModule("Missing", "missing.cfg", output));
        screen = Phone.screen(Phone.start().get());
        assertTrue(screen, screen.contains("Fresh (APK)\n--- Installed version: Not installed\n"
                + "--- Available version:3.0 (3)\n--- Status: Installation possible"));
        assertTrue(screen, screen.contains("Missing (File)\n--- Install package unavailable\n"
                + "--- Status: Installation not possible"));
        assertTrue(screen, screen.endsWith("Operations: Packages needs to be installed.\n"
                + "[Install] enabled\n[Uninstall] disabled\n[Reboot] disabled"));

        // An installation file in the shared pocket folder is not read: the built-in one is.
        new File(PlayInstaller.ALTERNATIVE_INSTALLATION_FILE).delete();
        // The shared file is well-formed but empty, so a listed module can only have come from the
        // built-in file.
        File shared = new File(Environment.getExternalStorageDirectory(), "pocket/installation.xml");
        shared.getParentFile().mkdirs();
        Files.writeString(shared.toPath(), "<Installation/>");
        screen = Phone.screen(Phone.start().get());
        assertTrue(screen, screen.contains("TEMS Pocket (APK)\n--- Install package unavailable"));
    }

    @Test
    public void modulesForOtherDevicesOrForAPreparedPhoneOnlyAreLeftOut() throws Exception {
        File folder = temporary.newFolder();
        File app = apk(folder, "com.example.app", 1, false);
        // Under Robolectric Build.MODEL is "robolectric", so this Device element matches and adds
        // "Ours" to the specific module list.
        put(folder, "<Device model=\"robolectric\"><SpecificModule>Ours</SpecificModule></Device>"
                + apkModule("Plain", app, "") + apkModule("Ours", app, "specific=\"true\"")
                + apkModule("Theirs", app, "specific=\"true\"") + apkModule("Prepared", app, "requires=\"CFG\""));

        String screen = Phone.screen(Phone.start().get());
        assertTrue(screen, screen.contains("Plain (APK)") && screen.contains("Ours (APK)"));
        // "Theirs" is specific but not listed for this device, and "Prepared" requires CFG, which
        // is off without the controller.
        assertFalse(screen, screen.contains("Theirs") || screen.contains("Prepared"));

        // On a phone with the pocket controller, a listed device gets the prepared phone's modules.
        installed(apk(temporary.newFolder(), PackageInstaller.POCKET_CONTROLLER_PACKAGE_NAME, 1, false));
        screen = Phone.screen(Phone.start().get());
        assertTrue(screen, screen.contains("Prepared (APK)"));
    }

    @Test
    public void withoutAMountableExpansionFileOrAPermissionTheInstallerStops() throws Exception {
        Phone.expansionFile().getParentFile().mkdirs();
        // Not a zip, so mounting fails and the installer reports it after the permissions are
        // settled.
        Files.writeString(Phone.expansionFile().toPath(), "not a zip");
        ActivityController<PlayInstaller> controller = Robolectric.buildActivity(PlayInstaller.class).setup();
        Phone.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        // Zeros are PERMISSION_GRANTED, so only the second permission is refused.
        int[] results = new int[3];
        results[1] = PackageManager.PERMISSION_DENIED;
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("Required permission '" + request.requestedPermissions[1] + "' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());

        // A new start with the unmountable file shows the mount error instead.
        Phone.start();
        assertEquals("TEMS Pocket Installer: Expansion file could not be mounted! Please re-download installer.",
                latestDialog());
        Phone.expansionFile().delete();
        Phone.start();
        // With no expansion file at all the message changes to not found.
        assertEquals("TEMS Pocket Installer: Expansion file not found, please re-download installer!", latestDialog());
    }

    @Test
    public void installBacksUpThenBringsEveryModuleUpToDate() throws Exception {
        File folder = temporary.newFolder();
        File fresh = apk(folder, "com.example.fresh", 3, false);
        File older = apk(folder, "com.example.older", 5, false);
        installed(apk(temporary.newFolder(), "com.example.older", 4, false));
        Files.writeString(new File(folder, "settings.cfg").toPath(), "new");
        File output = new File(temporary.getRoot(), "pocket/settings.cfg");
        output.getParentFile().mkdirs();
        Files.writeString(output.toPath(), "old");
        // The first backup copies the old output here; the second targets a folder, so it fails.
        File backup = new File(temporary.getRoot(), "backup/settings.cfg");
        // The second backup can't be written: its output is a folder.
        put(folder, "<BackupGroup name=\"keep\"><Backup name=\"settings\"><InputFile>" + output + "</InputFile>"
                + "<OutputFile>" + backup + "</OutputFile></Backup><Backup name=\"blocked\"><InputFile>" + output
                + "</InputFile><OutputFile>" + temporary.getRoot() + "</OutputFile></Backup></BackupGroup>"
                + apkModule("TEMS Pocket", fresh, "backupGroup=\"keep\"") + apkModule("Older", older, "")
                + fileModule("Settings", "settings.cfg", output));
        // "TEMS Pocket" names the backup group, so the backups run before any module is installed.
        PlayInstaller installer = Phone.start().get();

        assertEquals("Install successful: All components were installed or upgraded successfully.\n\n"
                + "We strongly recommend that you reboot the device before using any TEMS products.",
                Phone.describe(phone.operate(installer, "install")));
        assertEquals(3, packageManager().getPackageInfo("com.example.fresh", 0).versionCode);
        assertEquals(5, packageManager().getPackageInfo("com.example.older", 0).versionCode);
        assertEquals("new", Files.readString(output.toPath()));
        // "old" in the backup shows it was copied before the Settings module wrote "new".
        assertEquals("old", Files.readString(backup.toPath()));
        // A failed backup is logged and the next one is tried, not the install stopped.
        assertTrue(ShadowLog.getLogsForTag(PlayInstaller.TAG).stream()
                .anyMatch(log -> log.msg.equals("Failed backup, checking next backup...")));
        assertArrayEquals(new String[0],
                new File(Environment.getExternalStorageDirectory(), "pocket/install").list());
        // Once all are up to date, Install turns off and Reboot on.
        assertTrue(Phone.screen(installer), Phone.screen(installer).endsWith("Operations: All packages are up to date.\n"
                + "[Install] disabled\n[Uninstall] enabled\n[Reboot] enabled"));
    }

    @Test
    public void aRefusedReplacementIsUninstalledAndInstalledAgainOrFails() throws Exception {
        File folder = temporary.newFolder();
        File older = apk(folder, "com.example.older", 5, false);
        installed(apk(temporary.newFolder(), "com.example.older", 4, false));
        put(folder, apkModule("Older", older, ""));
        PlayInstaller installer = Phone.start().get();

        // Phone refuses the next request once, as the system installer would refuse a replacement.
        phone.refusals = 1;
        assertTrue(Phone.describe(phone.operate(installer, "install")).startsWith("Install successful"));
        // The refused replacement is followed by an uninstall and a fresh install of the same APK
        // copy.
        assertEquals(Arrays.asList(
                "refused android.intent.action.INSTALL_PACKAGE content://com.renladex.playinstaller21.fileprovider/install/com.example.older.apk",
                "accepted android.intent.action.UNINSTALL_PACKAGE package:com.example.older",
                "accepted android.intent.action.INSTALL_PACKAGE content://com.renladex.playinstaller21.fileprovider/install/com.example.older.apk"),
                phone.requests);
        assertEquals(5, packageManager().getPackageInfo("com.example.older", 0).versionCode);

        installed(apk(temporary.newFolder(), "com.example.older", 4, false));
        installer = Phone.start().get();
        // A second refusal hits the uninstall, so the install fails and version 4 stays.
        phone.refusals = 2;
        assertTrue(Phone.describe(phone.operate(installer, "install")).startsWith("Installation failed: "));
        assertEquals(4, packageManager().getPackageInfo("com.example.older", 0).versionCode);
    }

    @Test
    public void uninstallRemovesTheInstalledModulesOrSaysWhichFailed() throws Exception {
        File folder = temporary.newFolder();
        File app = apk(folder, "com.example.app", 1, false);
        installed(app);
        Files.writeString(new File(folder, "settings.cfg").toPath(), "new");
        File output = temporary.newFile();
        Files.writeString(output.toPath(), "new");
        put(folder, apkModule("App", app, "") + fileModule("Settings", "settings.cfg", output));
        PlayInstaller installer = Phone.start().get();

        assertEquals("Uninstall successful: All components were uninstalled successfully.",
                Phone.describe(phone.operate(installer, "uninstall")));
        assertTrue(packageManager().getInstalledPackages(0).stream().noneMatch(p -> p.packageName.equals("com.example.app")));
        assertFalse(output.exists());
        // Nothing left installed, so Uninstall turns off.
        assertTrue(Phone.screen(installer), Phone.screen(installer).contains("[Uninstall] disabled"));

        installed(app);
        installer = Phone.start().get();
        // The refused uninstall request leaves the package at version 1 and the result a failure.
        phone.refusals = 1;
        assertTrue(Phone.describe(phone.operate(installer, "uninstall")).startsWith("Uninstall failed: "));
        assertEquals(1, packageManager().getPackageInfo("com.example.app", 0).versionCode);
    }

    @Test
    public void theOperationBroadcastStartsAnUninstallWithoutAsking() throws Exception {
        File folder = temporary.newFolder();
        File app = apk(folder, "com.example.app", 1, false);
        installed(app);
        put(folder, apkModule("App", app, ""));
        ActivityController<PlayInstaller> controller = Phone.start();
        PlayInstaller installer = controller.get();

        // Not heard from a sender without the permission.
        installer.sendBroadcast(new Intent(PlayInstaller.SEND_OPERATION_INTENT).putExtra("operation", "uninstall"));
        Phone.idle();
        // Uninstall still enabled shows the unprivileged broadcast did nothing.
        assertTrue(Phone.screen(installer), Phone.screen(installer).contains("[Uninstall] enabled"));

        // Phone's send-uninstall delivers the operation broadcast; the result dialog follows
        // without a confirmation step.
        assertTrue(Phone.describe(phone.operate(installer, "send-uninstall")).startsWith("Uninstall successful"));
        assertTrue(packageManager().getInstalledPackages(0).stream().noneMatch(p -> p.packageName.equals("com.example.app")));

        // The receivers go with the activity, as on a rotation.
        controller.pause().stop().destroy();
        // Destroying the activity must unregister its system receiver for the operation intent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(PlayInstaller.SEND_OPERATION_INTENT)).isEmpty());
        // LocalBroadcastManager returns false when no receiver matches, so the local installResult
        // receiver is gone too.
        assertFalse(LocalBroadcastManager.getInstance(installer).sendBroadcast(new Intent("installResult")));
    }

    @Test
    public void rebootWithoutThePrivilegedRunnerAsksForAManualRestart() throws Exception {
        File folder = temporary.newFolder();
        File pocket = apk(folder, "com.example.pocket", 1, false);
        installed(pocket);
        put(folder, apkModule("TEMS Pocket", pocket, ""));
        PlayInstaller installer = Phone.start().get();

        phone.operate(installer, "reboot");
        // Without the privileged runner on PATH the app can't reboot and asks the user instead.
        assertEquals("Please restart the device manually.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playUpdateAnswersWhetherAnUpdateIsDue() throws Exception {
        // No installation file put yet, so no update is reported.
        assertEquals(Activity.RESULT_CANCELED, phone.update());

        File folder = temporary.newFolder();
        File app = apk(folder, "com.example.app", 2, false);
        put(folder, apkModule("App", app, ""));
        // A listed APK that isn't installed makes an update due.
        assertEquals(Activity.RESULT_OK, phone.update());

        installed(app);
        // With the same version installed, nothing is due.
        assertEquals(Activity.RESULT_CANCELED, phone.update());
    }
}

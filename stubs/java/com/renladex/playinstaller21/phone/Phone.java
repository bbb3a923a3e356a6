/*
 * Stand-in for the phone (not part of the app): the start. It runs the app in Robolectric as a
 * phone would: it puts a folder's contents as the expansion file where the app looks for it,
 * starts PlayInstaller, grants the permissions it asks for, makes the user's taps and plays the
 * system package installer's and uninstaller's part, and prints what the screen shows.
 *
 *   Phone FOLDER [--xml FILE] [--model MODEL] [--installed APK]... [STEP]...
 *
 * FOLDER holds the expansion file's contents; --xml puts FILE as the installation.xml
 * override; --model sets the device model; --installed records APK as installed beforehand.
 * Steps, in order: install, uninstall, reboot (taps, with the confirmations), send-install,
 * send-uninstall (the SEND_OPERATION broadcast, from a sender that holds its permission), update
 * (PlayUpdate started with its action). PlayInstaller starts first unless all steps are update.
 */
package com.renladex.playinstaller21.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TextView;

import com.renladex.playinstaller21.PlayInstaller;
import com.renladex.playinstaller21.PlayUpdate;
import com.renladex.playinstaller21.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final String ARGS = "phone.args";

    /** How many install or uninstall requests the system installer refuses before it accepts. */
    public int refusals = 0;

    /** What the system installer was asked, in order, and its answers. */
    public final List<String> requests = new ArrayList<>();

    private int logsShown = 0;

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Iterator<String> args = Arrays.asList(System.getProperty(ARGS, "").split("\n")).iterator();
        String folder = args.next();
        if (folder.isEmpty())
            throw new IllegalArgumentException("Usage: Phone FOLDER [--xml FILE] [--model MODEL] [--installed APK]... [STEP]...");
        putExpansionFile(new File(folder));
        List<String> steps = new ArrayList<>();
        while (args.hasNext()) {
            String arg = args.next();
            if (arg.equals("--xml"))
                putInstallationFile(new String(Files.readAllBytes(new File(args.next()).toPath()), StandardCharsets.UTF_8));
            else if (arg.equals("--model"))
                ShadowBuild.setModel(args.next());
            else if (arg.equals("--installed"))
                install(Files.newInputStream(new File(args.next()).toPath()));
            else
                steps.add(arg);
        }

        PlayInstaller installer = null;
        if (steps.isEmpty() || !steps.stream().allMatch("update"::equals)) {
            installer = start().get();
            System.out.println(screen(installer));
        }
        for (String step : steps) {
            System.out.println("> " + step);
            if (step.equals("update")) {
                update();
                continue;
            }
            AlertDialog result = operate(installer, step);
            printLog();
            if (result != null) {
                System.out.println("Dialog: " + describe(result));
                result.dismiss();
            } else if (step.equals("reboot")) {
                String toast = ShadowToast.getTextOfLatestToast();
                System.out.println("Toast: " + (toast == null ? "none" : toast));
            }
            System.out.println(screen(installer));
        }
    }

    /**
     * Makes the step's taps, confirming, or sends its broadcast, and runs the phone until the
     * result dialog shows. Returns that dialog, or null for a reboot or a disabled button.
     */
    public AlertDialog operate(PlayInstaller installer, String step) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (step.startsWith("send-")) {
            // Sent as an app signed with the installer's key, which holds the permission
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PlayInstaller.SEND_OPERATION_PERMISSION);
            installer.sendBroadcast(new Intent(PlayInstaller.SEND_OPERATION_INTENT)
                    .putExtra("operation", step.substring("send-".length())));
        } else if (!tap(installer, step) || step.equals("reboot")) {
            idle();
            return null;
        } else {
            before = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog: " + describe(before));
            before.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return waitForResultDialog(installer, before);
    }

    /** The expansion file's place for this app's versionCode. */
    public static File expansionFile() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()
                + "/main." + info.versionCode + "." + app.getPackageName() + ".obb");
    }

    /** Zips the folder's contents to the expansion file's place. */
    public static void putExpansionFile(File folder) throws Exception {
        File obb = expansionFile();
        obb.getParentFile().mkdirs();
        Path root = folder.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(obb.toPath()));
             Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString()));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /** Puts the installation file override where the app looks for it. */
    public static void putInstallationFile(String xml) throws IOException {
        File file = new File(PlayInstaller.ALTERNATIVE_INSTALLATION_FILE);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts PlayInstaller in a fresh process of the app and grants the permissions that it asks for. */
    public static ActivityController<PlayInstaller> start() throws ReflectiveOperationException {
        // The receivers of an earlier start are gone with its process.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        ActivityController<PlayInstaller> controller = Robolectric.buildActivity(PlayInstaller.class).setup();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            idle();
        }
        return controller;
    }

    /** Starts PlayUpdate with its action and prints what it brought to front and its result. */
    public int update() throws Exception {
        ActivityController<PlayUpdate> controller = Robolectric.buildActivity(PlayUpdate.class,
                new Intent(PlayUpdate.pocketInstallerCheckUpdates)).setup();
        final PlayUpdate activity = controller.get();
        settle(activity, activity::isFinishing);
        Intent front = shadowOf(activity).getNextStartedActivity();
        int resultCode = shadowOf(activity).getResultCode();
        System.out.println("Brought to front: " + (front == null ? "nothing" : front.getComponent().flattenToShortString()));
        System.out.println("Result: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        return resultCode;
    }

    /** Taps the button named by the step, as a user can: not when it is disabled. */
    public static boolean tap(Activity activity, String step) {
        int id = step.equals("install") ? R.id.installButton
                : step.equals("uninstall") ? R.id.uninstallButton : R.id.rebootButton;
        Button button = activity.findViewById(id);
        if (!button.isEnabled()) {
            System.out.println(button.getText() + " is disabled");
            return false;
        }
        return button.performClick();
    }

    /** Runs the phone until the dialog after previous shows, and returns that dialog. */
    public AlertDialog waitForResultDialog(Activity activity, final AlertDialog previous) throws Exception {
        settle(activity, () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != previous && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper and the system installer until done, for two minutes at most. */
    public void settle(Activity activity, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The phone timed out");
            idle();
            systemInstaller(activity);
            Thread.sleep(20);
        }
        idle();
    }

    /** The system installer's and uninstaller's part for each activity started for a result. */
    private void systemInstaller(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            boolean installs = Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction());
            if (!installs && !Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()))
                continue;
            boolean accept = refusals == 0;
            if (!accept)
                refusals--;
            else if (installs)
                install(activity.getContentResolver().openInputStream(intent.getData()));
            else
                shadowOf(activity.getPackageManager()).removePackage(intent.getData().getSchemeSpecificPart());
            requests.add((accept ? "accepted " : "refused ") + intent.getAction() + " " + intent.getData());
            System.out.println("System installer " + requests.get(requests.size() - 1));
            shadowOf(activity).receiveResult(intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        }
    }

    /** Records the APK as installed in the phone's package manager. */
    public static PackageInfo install(InputStream apk) throws IOException {
        File file = File.createTempFile("installed", ".apk");
        try (InputStream in = apk) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
        shadowOf(pm).installPackage(info);
        file.delete();
        return info;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the texts and the buttons. */
    public static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append("Status:\n").append(((TextView) activity.findViewById(R.id.statusTextView)).getText());
        screen.append("\nOperations: ").append(((TextView) activity.findViewById(R.id.operationsTextView)).getText());
        for (int id : new int[] { R.id.installButton, R.id.uninstallButton, R.id.rebootButton }) {
            Button button = activity.findViewById(id);
            screen.append("\n[").append(button.getText()).append(button.isEnabled() ? "] enabled" : "] disabled");
        }
        return screen.toString();
    }

    public static String describe(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Prints the commands that the app ran since the last time. */
    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PocketInstaller");
        for (; logsShown < logs.size(); logsShown++) {
            if (logs.get(logsShown).msg.startsWith("Executed command"))
                System.out.println(logs.get(logsShown).msg.trim());
        }
    }
}

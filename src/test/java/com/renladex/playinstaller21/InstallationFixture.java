package com.renladex.playinstaller21;

import com.renladex.playinstaller21.phone.Phone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;

/** The tests' APKs, modules and installation file. APKs are made with aapt at test time. */
class InstallationFixture {

    private static File keystore;

    private static Path externalStorage;

    /**
     * Gives every test the same external storage, emptied, as a phone has one: the app keeps its
     * paths in it in constants, which outlive a test.
     */
    static void emptyExternalStorage() throws IOException {
        if (externalStorage == null)
            externalStorage = Files.createTempDirectory("external");
        try (Stream<Path> files = Files.walk(externalStorage)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(externalStorage)).forEach(p -> p.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
    }

    /** Makes the package's APK in the folder, signed with a test key when asked. */
    static File apk(File folder, String packageName, int versionCode, boolean signed) throws Exception {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"" + versionCode + ".0\"><application/></manifest>");
        File apk = new File(folder, packageName + ".apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath());
        if (signed) {
            if (keystore == null) {
                keystore = new File(Files.createTempDirectory("keys").toFile(), "test.keystore");
                run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "android", "-alias", "test",
                        "-dname", "CN=test", "-keyalg", "RSA", "-validity", "1000");
            }
            run("jarsigner", "-keystore", keystore.getPath(), "-storepass", "android", apk.getPath(), "test");
        }
        return apk;
    }

    /** Records the APK as installed on the phone. */
    static void installed(File apk) throws Exception {
        Phone.install(new FileInputStream(apk));
    }

    static String apkModule(String name, File apk, String attributes) {
        return "<Module type=\"APK\" name=\"" + name + "\" " + attributes + "><FileName>" + apk.getName()
                + "</FileName></Module>";
    }

    static String fileModule(String name, String inputFile, File outputFile) {
        return "<Module type=\"File\" name=\"" + name + "\"><InputFile>" + inputFile + "</InputFile><OutputFile>"
                + outputFile + "</OutputFile></Module>";
    }

    /** Puts the folder as the expansion file and the installation file with the elements. */
    static void put(File folder, String elements) throws Exception {
        Phone.putExpansionFile(folder);
        Phone.putInstallationFile("<Installation>" + elements + "</Installation>");
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }
}

package com.renladex.playinstaller21;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * InstallUtil finds and mounts the expansion file and reads the installation file:
 * the supported devices, the modules, the backup groups and the pre- and
 * post-installation commands.
 */
public class InstallUtil {

    private static final String TAG = "PocketInstaller";

    private StorageManager storageManager;
    private PackageManager packageManager;

    public InstallUtil(StorageManager storageManager, PackageManager packageManager) {
        this.storageManager = storageManager;
        this.packageManager = packageManager;
    }

    /** @return the package's information, or null when the package is unknown */
    public PackageInfo getPackageInfo(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the main and patch expansion file paths for the package's versionCode, "" for one
     *         that isn't there; null without package information
     */
    public String[] getAPKExpansionFiles(String packageName, PackageInfo info) {
        if (info == null)
            return null;

        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        String[] kinds = { "main", "patch" };
        String[] files = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            File file = new File(obbDir, kinds[i] + "." + info.versionCode + "." + packageName + ".obb");
            files[i] = file.isFile() ? file.getPath() : "";
        }
        return files;
    }

    /** Mounts the expansion file and hands its root (or null on failure) to the callback. */
    public void mountExpansionFile(final String path, final ObbMountCallback callback) {
        storageManager.mountObb(path, null, new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String obbPath, int state) {
                if (state == MOUNTED || state == ERROR_ALREADY_MOUNTED) {
                    callback.obbMountCallback(storageManager.getMountedObbPath(path) + File.separator);
                } else {
                    Log.e(TAG, "Mounting " + obbPath + " failed with state " + state);
                    callback.obbMountCallback(null);
                }
            }
        });
    }

    /** @return the parsed document, or null when it can't be read or parsed */
    public Document getXMLDocument(InputStream inputStream) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse installation file: " + e);
            return null;
        }
    }

    /**
     * @return true when the installation file lists this device (Build.MODEL). The device's
     *         pre-installation groups, specific modules and post-installation groups are added to
     *         the lists.
     */
    public boolean checkSupportedDevice(Document document, List<String> preInstallationGroups,
                                        List<String> specificModuleList, List<String> postInstallationGroups) {
        for (Element device : getElements(document.getDocumentElement(), "Device")) {
            if (device.getAttribute("model").equalsIgnoreCase(Build.MODEL)) {
                addTexts(device, "PreInstallationGroup", preInstallationGroups);
                addTexts(device, "SpecificModule", specificModuleList);
                addTexts(device, "PostInstallationGroup", postInstallationGroups);
                return true;
            }
        }
        return false;
    }

    /** @return true when the pocket controller is installed */
    public boolean isTemsified(PackageManager pm) {
        try {
            pm.getPackageInfo(PackageInstaller.POCKET_CONTROLLER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return a module for each Module element in file order, leaving out those that require ODM
     *         or CFG when that isn't used, and device specific ones not in specificModuleList
     */
    public List<InstallerModule> getInstallModules(Document document, String root, Context context,
                                                   boolean useODM, boolean useCFG, List<String> specificModuleList) {
        List<InstallerModule> modules = new ArrayList<InstallerModule>();
        for (Element element : getElements(document.getDocumentElement(), "Module")) {
            String requires = element.getAttribute("requires");
            if ((requires.equals("ODM") && !useODM) || (requires.equals("CFG") && !useCFG))
                continue;
            if (element.getAttribute("specific").equals("true")
                    && (specificModuleList == null || !specificModuleList.contains(element.getAttribute("name"))))
                continue;

            String type = element.getAttribute("type");
            if (type.equals("APK"))
                modules.add(new ApkInstallerModule(element, root, context));
            else if (type.equals("File"))
                modules.add(new FileInstallerModule(element, root, context));
            else
                Log.w(TAG, "Unknown module type: " + type);
        }
        return modules;
    }

    /** @return each backup group's name with its backups in order */
    public HashMap<String, List<BackupModule>> getBackupModules(Document document, Context context) {
        HashMap<String, List<BackupModule>> groups = new HashMap<String, List<BackupModule>>();
        for (Element group : getElements(document.getDocumentElement(), "BackupGroup")) {
            List<BackupModule> backups = new ArrayList<BackupModule>();
            for (Element backup : getElements(group, "Backup"))
                backups.add(new BackupModule(backup, context));
            groups.put(group.getAttribute("name"), backups);
        }
        return groups;
    }

    public HashMap<String, List<ShellCommand>> getPreInstallationOps(Document document, Context context) {
        return getCommandGroups(document, "PreInstallation");
    }

    public HashMap<String, List<ShellCommand>> getPostInstallationOps(Document document, Context context) {
        return getCommandGroups(document, "PostInstallation");
    }

    //! Each group's name with its commands in order
    private HashMap<String, List<ShellCommand>> getCommandGroups(Document document, String tag) {
        HashMap<String, List<ShellCommand>> groups = new HashMap<String, List<ShellCommand>>();
        for (Element group : getElements(document.getDocumentElement(), tag)) {
            List<ShellCommand> commands = new ArrayList<ShellCommand>();
            for (Element command : getElements(group, "Command")) {
                boolean suppressError = Boolean.parseBoolean(command.getAttribute(ShellCommand.SUPRESS_ERROR));
                commands.add(new ShellCommand(command.getTextContent().trim(), suppressError));
            }
            groups.put(group.getAttribute("group"), commands);
        }
        return groups;
    }

    private static void addTexts(Element parent, String tag, List<String> texts) {
        for (Element element : getElements(parent, tag))
            texts.add(element.getTextContent().trim());
    }

    //! The direct child elements with the tag
    private static List<Element> getElements(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && ((Element) children.item(i)).getTagName().equals(tag))
                elements.add((Element) children.item(i));
        }
        return elements;
    }
}

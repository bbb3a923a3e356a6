package com.renladex.playinstaller21;

/**
 * Told by InstallUtil.mountExpansionFile when the expansion file is mounted.
 */
public interface ObbMountCallback {
    /**
     * @param path the mounted expansion file's root, ending in a path separator, or null when
     *             mounting failed
     */
    void obbMountCallback(String path);
}

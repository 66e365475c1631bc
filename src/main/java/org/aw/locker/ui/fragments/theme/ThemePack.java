/*
 * Serializable value object for one theme pack, passed to DownloadSourceActivity as the "packOBJ"
 * Intent extra and read back with getSerializableExtra. Its folder field is the pack's own
 * directory inside a category and also names the pack's zip, so it takes part in both the storage
 * path and the cached file name. toString prints every field, for logging.
 */
package org.aw.locker.ui.fragments.theme;

import java.io.Serializable;

public class ThemePack implements Serializable {

    public String name;
    public String folder;
    public String name_bg;
    public String name_lock;
    public String name_unlock;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getName_bg() {
        return name_bg;
    }

    public void setName_bg(String name_bg) {
        this.name_bg = name_bg;
    }

    public String getName_lock() {
        return name_lock;
    }

    public void setName_lock(String name_lock) {
        this.name_lock = name_lock;
    }

    public String getName_unlock() {
        return name_unlock;
    }

    public void setName_unlock(String name_unlock) {
        this.name_unlock = name_unlock;
    }

    @Override
    public String toString() {
        return "PackOBJ{" +
                "name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", name_bg='" + name_bg + '\'' +
                ", name_lock='" + name_lock + '\'' +
                ", name_unlock='" + name_unlock + '\'' +
                '}';
    }
}

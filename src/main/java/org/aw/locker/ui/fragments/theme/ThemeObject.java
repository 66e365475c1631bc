/*
 * Describes one theme in the catalogue. Firebase fills its public fields from each entry of the
 * "data" list, and being Serializable lets it travel in a Bundle from ThemeListFragment to
 * ThemeFolderFragment.
 */
package org.aw.locker.ui.fragments.theme;

import java.io.Serializable;
import java.util.List;

public class ThemeObject implements Serializable {
    public int id;
    public String name;
    public String folder;
    public int size;
    public String thumbnail;
    public List<ThemePack> pack;


    @Override
    public String toString() {
        return "ThemeOBJ{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", size=" + size +
                ", thumbnail='" + thumbnail + '\'' +
                ", pack=" + pack +
                '}';
    }
}

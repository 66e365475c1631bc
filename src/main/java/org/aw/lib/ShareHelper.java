package org.aw.lib;

import android.content.Context;

/**
 * Share support made by the share dialog right before its chooser opens; the chooser itself is
 * started by the caller, so nothing more is needed here.
 */
public class ShareHelper {

    private final Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }
}

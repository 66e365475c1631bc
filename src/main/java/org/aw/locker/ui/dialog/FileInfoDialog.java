/*
 * Shows a media file's name, size and last-modified time, with an OK button that dismisses the
 * dialog. onCreate finds the text views and fills them from the data given to the constructor;
 * bindData can refill them later.
 */
package org.aw.locker.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.aw.locker.ui.gallery.MediaStoreData;

public class FileInfoDialog extends Dialog {
    private static final DecimalFormat SIZE_FORMAT;

    static {
        // Prints up to two decimals and drops trailing zeros.
        SIZE_FORMAT = new DecimalFormat("#.##");
    }

    private TextView nameText, sizeText, modifiedText;

    Context context;
    MediaStoreData media;

    public FileInfoDialog(@NonNull Context context, MediaStoreData data) {
        super(context);
        this.media = data;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail_dialog_layout);

        nameText = findViewById(R.id.txtFileName);
        sizeText = findViewById(R.id.txtFileSize);
        modifiedText = findViewById(R.id.txtDate);

        bindData(media);

        findViewById(R.id.btnOKDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Needs onCreate to have run first, because the text views are assigned there. The URI path
     * must name an existing regular file. Otherwise the name line is still filled, and formatSize
     * then throws IllegalArgumentException.
     */
    public void bindData(MediaStoreData data) {
        this.media = data;
        File file = new File(data.getUri().getPath());
        Date lastModDate = new Date(file.lastModified());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String dateStr = sdf.format(lastModDate);

        nameText.setText(context.getString(R.string.txt_file_name) + ": " + data.getFileNameWithoutExtension());
        sizeText.setText(context.getString(R.string.txt_file_size) + ": " + formatSize(file));
        modifiedText.setText(context.getString(R.string.txt_modified) + ": " + dateStr);
    }

    /**
     * Picks the largest unit the length exceeds. 1,572,864 bytes is above 1,048,576 and prints
     * "1.5 MiB". 2048 bytes prints "2 KiB". Exactly 1024 bytes is not above 1024, so it prints
     * "1024 B".
     */
    public String formatSize(File file) {
        if (!file.isFile())
            throw new IllegalArgumentException("Expected a file");
        final double length = file.length();
        if (length > 0x100000) {
            return SIZE_FORMAT.format(length / 0x100000) + " MiB";
        }
        if (length > 0x400) {
            return SIZE_FORMAT.format(length / 0x400) + " KiB";
        }
        return SIZE_FORMAT.format(length) + " B";
    }

}

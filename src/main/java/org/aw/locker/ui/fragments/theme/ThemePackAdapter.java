/*
 * Lists the packs inside one theme category and leaves it to a subclass, through onThemeDetail, to
 * decide what a tap on a pack's thumbnail does. Each row shows the pack name and a preview from
 * <category>/<pack>/template.png in the storage bucket. That is the same object
 * DownloadSourceActivity shows for a pack. Rows read straight from themeOBJ.pack, and getCount
 * returns 0 when it is null, so no row is bound against a missing list.
 */
package org.aw.locker.ui.fragments.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

import org.aw.locker.ui.gallery.GlideApp;

public abstract class ThemePackAdapter extends BaseAdapter {

    Context context;
    ThemeObject themeOBJ;

    private final LayoutInflater layoutInflater;


    public ThemePackAdapter(Context context, ThemeObject themeOBJ) {
        this.context = context;
        this.themeOBJ = themeOBJ;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return (themeOBJ.pack != null) ? themeOBJ.pack.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        // Out-of-range positions and a null list give null rather than an exception.
        return ((themeOBJ.pack != null) && ((themeOBJ.pack.size() - 1) >= position)) ? themeOBJ.pack.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.theme_item_pack_layout, parent, false);
        }
        final StorageReference themeFolder;

        // The category folder comes first and the pack folder second, the same layout as the zip
        // path in DownloadSourceActivity.
        themeFolder = FirebaseStorage.getInstance().getReferenceFromUrl("gs://themes.example").child(themeOBJ.folder + "/" + themeOBJ.pack.get(position).folder + "/template.png");
        TextView tvThemePackName = convertView.findViewById(R.id.txtThemeStatus);
        tvThemePackName.setText(themeOBJ.pack.get(position).name);

        final ProgressBar progressBar = convertView.findViewById(R.id.progressThemePack);
        ImageView packThumbnail = convertView.findViewById(R.id.imgPackTheme);
        // The listener is replaced every time the row is bound, so a recycled view always opens
        // the pack at its current position.
        packThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the category folder together with the pack, the same pair of values
                // DownloadSourceActivity builds its paths from.
                onThemeDetail(themeOBJ.pack.get(position), themeOBJ.folder);
            }
        });


        GlideApp.with(context).load(themeFolder).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                // Returning false keeps Glide's default handling.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        }).placeholder(R.drawable.bg_overlay).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(true).into(packThumbnail);

        return convertView;
    }

    public abstract void onThemeDetail(ThemePack themePack, String folder);

    /**
     * Checks for <external storage>/FIREBASE/<category>/<pack id>/<name>.zip and returns true only
     * if that file exists; any exception is printed and treated as absent.
     */
    boolean checkFileExist(String parentFolderName, String parentFolderId, String folderName) {
        try {
            String path = Environment.getExternalStorageDirectory() + "/FIREBASE/" + parentFolderName + "/" + parentFolderId + "/" + folderName + ".zip";
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}

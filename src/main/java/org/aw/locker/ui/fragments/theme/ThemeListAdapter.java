/*
 * Backs a list of theme categories: each row shows a ThemeObject's name and a preview loaded
 * through GlideApp from <folder>/template.png in the theme storage bucket. The adapter holds
 * the list reference exactly as given. After setThemeOBJList, the adapter's owner must call
 * notifyDataSetChanged for the rows to redraw.
 */
package org.aw.locker.ui.fragments.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import java.util.List;

import org.aw.locker.ui.gallery.GlideApp;

public class ThemeListAdapter extends BaseAdapter {

    Context context;
    List<ThemeObject> themeOBJList;
    LayoutInflater layoutInflater;

    public List<ThemeObject> getThemeOBJList() {
        return themeOBJList;
    }

    public void setThemeOBJList(List<ThemeObject> themeOBJList) {
        this.themeOBJList = themeOBJList;
    }

    /**
     * An exception while getting the inflater is printed rather than thrown.
     */
    public ThemeListAdapter(Context context, List<ThemeObject> themeOBJList) {
        try {
            this.context = context;
            this.themeOBJList = themeOBJList;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return (themeOBJList != null) ? themeOBJList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return ((themeOBJList != null) && (themeOBJList.size() - 1 >= position)) ? themeOBJList.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {

            // Row views are recycled, and only a fresh one is inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_theme_layout, parent, false);
            }

            ThemeObject theme = themeOBJList.get(position);

            TextView themeName = convertView.findViewById(R.id.tvThemeName);
            themeName.setText(theme.name);

            final ProgressBar progressBar = convertView.findViewById(R.id.progressTheme);
            ImageView thumbnail = convertView.findViewById(R.id.themeThumbnail);

            // A category's preview sits at the top of its folder, one level above the per-pack
            // previews that ThemePackAdapter loads.
            StorageReference themeFolder = FirebaseStorage.getInstance().getReferenceFromUrl("gs://themes.example").child(theme.folder + "/template.png");
            GlideApp.with(context).load(themeFolder).placeholder(R.drawable.bg_overlay).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return false;
                }
            }).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(true).into(thumbnail);

        } catch (Exception e) {
            // Any failure while binding is printed, and the view is returned as it stands.
            e.printStackTrace();
        }

        return convertView;
    }

}

/*
 * Lists the picture files in the cache SELFIE folder, newest first, each row with its thumbnail,
 * time and a delete button. A tap opens the detail screen through MainActivity with the file's
 * path. Deleting rereads the folder, stores how many pictures remain and, when none remain, has
 * MainActivity drop the drawer row, then rebuilds the list. formatTime is shared with the detail
 * screen so both show the same text.
 */
package org.aw.locker.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.aw.locker.util.PrefUtils;

/**
 * Intruder selfie manager (drawer id 24): the pictures the lock screen captured into the cache
 * SELFIE folder, newest first. A tap opens IntruderDetailFragment (id 25); each row can be deleted,
 * and the drawer row goes away with the last picture.
 */
public class IntruderSelfieFragment extends VaultBaseFragment {

    private ListView lvSelfies;
    private TextView txtEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intruder_selfie_fragment, container, false);
        lvSelfies = root.findViewById(R.id.lvSelfies);
        txtEmpty = root.findViewById(R.id.txtSelfieEmpty);
        root.findViewById(R.id.btnBackSelfie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackFromChild();
            }
        });
        lvSelfies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                args.putString("path", ((File) parent.getItemAtPosition(position)).getAbsolutePath());
                if (getMainActivity() != null) {
                    getMainActivity().openFragmentForType(25, args);
                }
            }
        });
        loadSelfies();
        return root;
    }

    /** The SELFIE folder's pictures, newest first. */
    List<File> getSelfies() {
        // listFiles gives null when the folder does not exist or cannot be read; that case becomes
        // an empty list.
        File[] files = new File(getCacheDirPath("SELFIE")).listFiles();
        List<File> selfies = new ArrayList<>(files != null ? Arrays.asList(files) : new ArrayList<File>());
        Collections.sort(selfies, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a gives descending order: files modified at 200 and 100 come out 200
                // first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return selfies;
    }

    void loadSelfies() {
        final List<File> selfies = getSelfies();
        // The empty text shows only when there are no files.
        txtEmpty.setVisibility(selfies.isEmpty() ? View.VISIBLE : View.GONE);
        lvSelfies.setAdapter(new ArrayAdapter<File>(getActivity(), R.layout.intruder_selfie_item, selfies) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Rows are reused when the list scrolls, so everything below is set again on each
                // bind.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.intruder_selfie_item, parent, false);
                final File file = getItem(position);
                Glide.with(IntruderSelfieFragment.this).load(file).into((ImageView) row.findViewById(R.id.imgSelfie));
                ((TextView) row.findViewById(R.id.txtSelfieTime)).setText(formatTime(getContext(), file));
                // The listener is replaced on each bind so a reused row deletes the file it now
                // shows, not its earlier one.
                row.findViewById(R.id.btnDeleteSelfie).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteSelfie(file);
                    }
                });
                return row;
            }
        });
    }

    /** Deletes the picture, keeps the capture count in step and drops the drawer row with the last one. */
    void deleteSelfie(File file) {
        // The toast shows only when the delete succeeds; the count below is taken from the folder
        // either way.
        if (file.delete()) {
            showToast(getString(R.string.txt_selfie_deleted));
        }
        // Counts the files left on disk rather than subtracting one, so a failed delete does not
        // change the stored count.
        int left = getSelfies().size();
        PrefUtils.getInstance(getActivity()).put("38xx18012018", left);
        // The drawer row is removed only when no pictures remain.
        if (left == 0 && getMainActivity() != null) {
            getMainActivity().removeSelfieManagerItem();
        }
        // Rebuilds the adapter from the folder so the deleted row disappears.
        loadSelfies();
    }

    /**
     * Date and time both come from the file's modification time, in the device's date and time
     * formats.
     */
    static CharSequence formatTime(android.content.Context context, File file) {
        return DateFormat.getDateFormat(context).format(file.lastModified()) + " "
                + DateFormat.getTimeFormat(context).format(file.lastModified());
    }

    @Override
    public void onBackPress() {
        onBackFromChild();
    }
}

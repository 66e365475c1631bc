/*
 * Shows one vaulted image or video full screen, with delete, move-out, share and info actions,
 * picked from a list passed in the arguments. onCreate keeps only items of the tapped item's kind
 * (video or image by MIME type) and finds its index. setupViews then either plays the video in a
 * full-screen VideoView with previous, next, play, rewind and forward controls, or pages through
 * images in a ViewPager. For video, one timer polls playback every 100 ms to move the seek bar,
 * and another hides the control bar five seconds after the last click.
 */
package org.aw.locker.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.aw.locker.ui.adapters.MediaPagerAdapter;
import org.aw.locker.ui.dialog.ConfirmDialog;
import org.aw.locker.ui.dialog.FileInfoDialog;
import org.aw.locker.ui.gallery.MediaStoreData;

/**
 * Media Detail Fragment to show Image/Video with controls
 */

public class MediaDetailFragment extends VaultBaseFragment implements View.OnClickListener {

    private ImageView playButton;
    private TextView titleText;
    private SeekBar seekBar;
    private LinearLayout buttonGroup;
    private VideoView videoView;
    private ViewPager pager;
    /**
     * Full list from the "data" argument; used in onCreate to pick the tapped item and to build
     * filteredMedia.
     */
    List<MediaStoreData> mediaList;
    /**
     * True when the tapped item's MIME type contains "video"; set once in onCreate and decides the
     * layout mode.
     */
    private boolean isVideo;
    /**
     * Item that delete, unlock, share and info act on; previous/next move it in video mode and
     * page swipes move it in image mode.
     */
    private MediaStoreData currentMedia;
    /**
     * progressTimer polls playback and hideTimer hides the control bar; each is replaced by a new
     * Timer on restart and cancelled in onDetach.
     */
    Timer progressTimer, hideTimer;
    /**
     * Playback offset in milliseconds captured on pause or set by a seek, and restored on resume;
     * reset to 0 once progress reaches 100%.
     */
    int savedPosition;
    /**
     * True while a finger is on the seek bar; it stops timer updates from moving the thumb and
     * stops the controls from hiding.
     */
    private boolean userSeeking;


    /**
     * Index of the tapped item in mediaList, read from the "pos" argument.
     */
    int position = 0;
    /**
     * Items of the tapped item's kind only, in mediaList order; previous/next and the pager work
     * on this list.
     */
    List<MediaStoreData> filteredMedia = new ArrayList<>();
    /**
     * Index of currentMedia within filteredMedia, not within mediaList.
     */
    int currentIndex = 0;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every field below comes from the arguments; without them the lists stay empty.
        if (getArguments() != null) {
            mediaList = getArguments().getParcelableArrayList("data");
            position = getArguments().getInt("pos");
            currentMedia = mediaList.get(position);
            // A null MIME type counts as not video, so such an item takes the image path.
            isVideo = currentMedia.getMimeType() != null && currentMedia.getMimeType().contains("video");

            // Filtering keeps previous/next and swiping within one kind, e.g. a list [image,
            // video, video] tapped at 2 gives filteredMedia [video, video] and currentIndex 1.
            if (isVideo) {
                for (MediaStoreData mediaStoreData : mediaList) {
                    if (mediaStoreData.getMimeType() != null && mediaStoreData.getMimeType().contains("video")) {
                        filteredMedia.add(mediaStoreData);
                    }
                }

            } else {
                for (MediaStoreData mediaStoreData : mediaList) {
                    if (mediaStoreData.getMimeType() != null && mediaStoreData.getMimeType().contains("image")) {
                        filteredMedia.add(mediaStoreData);
                    }
                }
            }
            // indexOf finds the tapped item by MediaStoreData equality.
            currentIndex = filteredMedia.indexOf(currentMedia);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View detailView = inflater.inflate(R.layout.media_detail_fragment, container, false);
        initViews(detailView);
        return detailView;
    }

    private void initViews(View v) {
        ImageView backButton = v.findViewById(R.id.btnBackDetail);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetail();
            }
        });

        // Passes the filtered list, so the pager and its page listener see only items of one kind.
        setupViews(v, filteredMedia);
    }

    /*
    Setup views and click listeners
     */
    void setupViews(View v, final List<MediaStoreData> mediaList) {
        // The mediaList parameter shadows the field; initViews passes filteredMedia here.
        titleText = v.findViewById(R.id.txtDetailTitle);
        seekBar = v.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        videoView = v.findViewById(R.id.videoView);
        videoView.setOnClickListener(this);
        pager = v.findViewById(R.id.pager);

        RelativeLayout fullMediaGroup = v.findViewById(R.id.mediaGroup);
        fullMediaGroup.setOnClickListener(this);
        buttonGroup = v.findViewById(R.id.btnGroup);
        buttonGroup.setOnClickListener(this);

        ImageView btnDelete = v.findViewById(R.id.btnDeleteFile);
        btnDelete.setOnClickListener(this);

        ImageView btnUnlock = v.findViewById(R.id.btnUnlockFile);
        btnUnlock.setOnClickListener(this);

        ImageView btnShare = v.findViewById(R.id.btnShareFile);
        btnShare.setOnClickListener(this);

        ImageView btnDetails = v.findViewById(R.id.btnDetailFile);
        btnDetails.setOnClickListener(this);

        // Only video mode wires the playback buttons and sets playButton, so the playback code
        // runs only when isVideo is true.
        if (isVideo) {

            ImageView btnPrevious = v.findViewById(R.id.btnPrevious);
            btnPrevious.setOnClickListener(this);

            ImageView btnSpinDown = v.findViewById(R.id.btnSpinDown);
            btnSpinDown.setOnClickListener(this);

            playButton = v.findViewById(R.id.btnPlay);
            playButton.setOnClickListener(this);

            ImageView btnSpinUp = v.findViewById(R.id.btnSpinUp);
            btnSpinUp.setOnClickListener(this);

            ImageView btnNext = v.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(this);

            // Sizes the VideoView to the full display in pixels, taken from the main activity's
            // window.
            DisplayMetrics metrics = new DisplayMetrics();
            getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            videoParams.width = metrics.widthPixels;
            videoParams.height = metrics.heightPixels;
            videoParams.leftMargin = 0;
            videoView.setLayoutParams(videoParams);

            pager.setVisibility(View.INVISIBLE);
            fullMediaGroup.setVisibility(View.VISIBLE);

            // Starts playback at once, which also starts the progress and hide timers.
            playMedia(currentMedia);



        } else {

            pager.setVisibility(View.VISIBLE);
            fullMediaGroup.setVisibility(View.INVISIBLE);

            // Images page through the filtered list starting at the tapped item.
            pager.setAdapter(new MediaPagerAdapter(getActivity(), mediaList));
            pager.setCurrentItem(currentIndex);

            if (titleText != null) {
                titleText.setText(currentMedia.getFileNameWithoutExtension());
            }

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (titleText != null) {
                        // Reads the list only when the selected page index is within its bounds.
                        if (mediaList.size() - 1 >= position) {
                            currentMedia = mediaList.get(position);
                            titleText.setText(currentMedia.getFileNameWithoutExtension());
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        closeDetail();
    }

    /**
     * Leaves the detail screen: sets the main activity's screen type to 1 and pops the top
     * back-stack entry when one exists.
     */
    protected void closeDetail() {
        // Only the progress timer is stopped here; onDetach cancels both timers.
        cancelTimer(progressTimer);
        if (getMainActivity() != null) {
            getMainActivity().setScreenType(1);
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling both timers here stops their tasks from posting UI work once the fragment has
        // left its activity.
        cancelTimer(progressTimer);
        cancelTimer(hideTimer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrevious:
                // At the first video a toast is shown instead of moving; otherwise the previous
                // video in filteredMedia becomes current and plays.
                if (currentIndex == 0) {
                    showToast(getString(R.string.txt_not_video_back));
                } else {
                    if (currentIndex > 0) {
                        currentIndex--;
                    } else {
                        currentIndex = 0;
                    }
                    currentMedia = filteredMedia.get(currentIndex);
                    playMedia(currentMedia);
                }
                break;

            case R.id.btnPlay:
                // The icon shows what the next tap will do: the play icon while paused, the pause
                // icon while playing.
                if (videoView.isPlaying()) {
                    playButton.setImageResource(R.drawable.icon_video_play);
                    togglePlayback(true);
                } else {
                    playButton.setImageResource(R.drawable.icon_video_pause);
                    togglePlayback(false);
                }
                break;

            case R.id.btnSpinUp:
                fastForward();
                break;

            case R.id.btnSpinDown:
                rewind();
                break;

            case R.id.btnNext:
                // At the last video a toast is shown; otherwise the next video in filteredMedia
                // becomes current and plays.
                if (currentIndex >= filteredMedia.size() - 1) {
                    showToast(getString(R.string.txt_not_video_next));
                } else {
                    if (currentIndex <= filteredMedia.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = filteredMedia.size() - 1;
                    }
                    currentMedia = filteredMedia.get(currentIndex);
                    playMedia(currentMedia);
                }
                break;
            case R.id.mediaGroup:
                // Tapping the media area shows the control bar; the scheduleHideControls call
                // after the switch hides it again five seconds later.
                if (buttonGroup != null) {
                    buttonGroup.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.btnDeleteFile:
                ConfirmDialog.create(getActivity(), new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onYes(ConfirmDialog dialog) {
                        //Delete File
                        File delFile = new File(currentMedia.getUri().getPath());
                        if (delFile != null) {
                            // The file is found through the URI's path; only a successful delete
                            // shows the toast and closes the screen, and a failed one leaves it
                            // open.
                            boolean isDeleted = delFile.delete();
                            if (isDeleted){
                                showToast(getString(R.string.txt_file_deleted));
                                closeDetail();
                            }
                        }
                    }

                    @Override
                    public void onNo(ConfirmDialog dialog) {

                    }
                }).showMessage(getString(R.string.txt_title_delete), getString(R.string.txt_content_delete));
                break;
            case R.id.btnUnlockFile:
                ConfirmDialog.ConfirmCallback callback = new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onYes(ConfirmDialog dialog) {
                        //Unlock
                        Map<Integer, MediaStoreData> unlocked = new HashMap<>();
                        // The task takes a map of items keyed by position; here it holds the
                        // single current item under key 0.
                        unlocked.put(0, currentMedia);
                        MediaEncryptTask task = new MediaEncryptTask(getActivity(), unlocked, false) {
                            @Override
                            public void onTaskFinished() {
                                // The user may have left the detail while the file was moved out.
                                if (!isAdded()) return;
                                showToast(getString(R.string.txt_file_unlocked));
                                closeDetail();

                            }
                        };
                        task.execute();
                    }

                    @Override
                    public void onNo(ConfirmDialog dialog) {

                    }
                };
                ConfirmDialog.create(getActivity(), callback).showMessage(getString(R.string.txt_move_out), getString(R.string.txt_decrypt_file));
                break;
            case R.id.btnShareFile:
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    File shareFile = new File(currentMedia.getUri().getPath());
                    // Nothing is shared when the file no longer exists; the MIME type is guessed
                    // from the file name.
                    if (shareFile.exists()) {
                        shareIntent.setType(URLConnection.guessContentTypeFromName(shareFile.getName()));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + currentMedia.getUri().getPath()));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "App Locker");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, currentMedia.getFileNameWithoutExtension());
                        startActivityForResult(Intent.createChooser(shareIntent, "Share File"), 101);
                    }

                } catch (Exception ex) {
                    // Any failure while building or launching the chooser is printed and sent to
                    // Crashlytics rather than thrown.
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }
                break;
            case R.id.btnDetailFile:
                FileInfoDialog fileInfoDialog = new FileInfoDialog(getActivity(), currentMedia);
                fileInfoDialog.show();
                break;
        }
        // Runs after every click handled here, so each tap restarts the five-second hide
        // countdown.
        scheduleHideControls();
    }

    /**
     * Pausing stores the current offset in savedPosition; resuming seeks there before starting, so
     * playback continues where it stopped or where the last seek put it.
     */
    public void togglePlayback(boolean isPausing) {

        if (isPausing) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        } else {
            if (videoView != null) {
                videoView.seekTo(savedPosition);
                videoView.start();
            }
        }
    }

    // Seek to a particular position in the media when the SeekBar has changed
    void seekToPercent(int percent) {
        try {
            if (videoView != null) {
                // The duration is held as a long, so the product is computed in long before the
                // cast, e.g. 200000 ms at 25 percent gives 50000.
                long totalDurationMsec = videoView.getDuration();
                int seekToPos = (int) (totalDurationMsec * percent / 100);
                videoView.seekTo(seekToPos);
                // A seek while paused is where playing resumes.
                savedPosition = seekToPos;
            }
        }catch (Exception ex){
            // Errors from the VideoView are printed and otherwise ignored.
            ex.printStackTrace();
        }
    }

    /**
     * Seek-bar progress is a percent of the duration; the video moves only when the finger lifts,
     * not on each progress change.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            // Do nothing
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;
            int percent = seekBar.getProgress();
            seekToPercent(percent);
            scheduleHideControls();

        }
    };

    /**
     * Step for rewind and fast forward in seek-bar units, which seekToPercent treats as percent of
     * the duration.
     */
    int seekStep = 10;

    private void rewind() {

        int pos = seekBar.getProgress();
        // Clamps at the start, e.g. progress 5 minus 10 would be -5, so the bar and the video go
        // to 0.
        if ((pos - seekStep) < 0) {
            seekBar.setProgress(0);
            seekToPercent(0);

        } else {
            seekBar.setProgress(pos - seekStep);
            seekToPercent(pos - seekStep);

        }
    }

    private void fastForward() {

        int pos = seekBar.getProgress();

        // Clamps at the bar's maximum, e.g. with a maximum of 100, progress 95 plus 10 goes to
        // 100.
        if ((pos + seekStep) > seekBar.getMax()) {
            seekBar.setProgress(seekBar.getMax());
            seekToPercent(seekBar.getMax());

        } else {
            seekBar.setProgress(pos + seekStep);
            seekToPercent(pos + seekStep);
        }
    }

    private void updateProgress() {
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // Percent played, truncated, e.g. 30000 of 120000 ms gives 25.
        int completedPercent = (int) (((double) position / duration) * 100);
        if (!userSeeking)
            seekBar.setProgress(completedPercent);
        // At 100 the resume point goes back to 0 and the play icon returns, so the next play tap
        // starts from the beginning.
        if (completedPercent == 100) {
            // Playback stopped.
            savedPosition = 0;
            playButton.setImageResource(R.drawable.icon_video_play);
        }
    }

    /**
     * Loads the item's URI into the VideoView and starts it, shows its name as the title, then
     * restarts the progress and hide timers.
     */
    void playMedia(MediaStoreData media) {

        if (videoView != null) {
            Log.e("========Media Data: ", media.toString());
            titleText.setText(media.getFileNameWithoutExtension());
            videoView.setVideoURI(media.getUri());
            videoView.start();
            startProgressTimer();
            scheduleHideControls();
        }
    }

    /**
     * Replaces any running progress timer with a new one that calls updateProgress at once and
     * then every 100 ms. Timer tasks run on the timer's own thread, so each tick goes through
     * runOnUiThread before touching views.
     */
    void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();

                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Cancels any pending hide and starts a new one-shot timer of 5000 ms, so the bar hides five
     * seconds after the latest call, unless the user is seeking at that moment.
     */
    void scheduleHideControls() {
        if (hideTimer != null) {
            hideTimer.purge();
            hideTimer.cancel();
            hideTimer = null;
        }
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (buttonGroup != null && !userSeeking)
                            buttonGroup.setVisibility(View.INVISIBLE);

                    }
                });
            }
        }, 5000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why the start methods above create a
     * new Timer each time.
     */
    void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
    }
}

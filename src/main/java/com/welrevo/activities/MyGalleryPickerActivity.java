/*
 * Runs an in-app media picker. It reads image folders, and optionally video folders, from
 * MediaStore into Album lists, then moves through three screens: an album grid, a grid of one
 * album's images, and a full-screen pager for one item. viewMode tracks the screen and mediaType
 * tracks which kind of media is shown. Both are read by the adapters and the back handler.
 * Multi-selection runs through a contextual ActionMode whose callback counts selections against
 * maxSelection. Whatever is chosen, from the grid or from the pager page on screen, is returned to
 * the caller as an array of file paths in the result intent.
 */
package com.welrevo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welrevo.R;
import com.welrevo.model.Album;
import com.welrevo.model.MediaItem;
import com.brirotro.edu.utils.TouchImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyGalleryPickerActivity extends AppCompatActivity {

    /**
     * Because this is a final int set from a constant, it is a compile-time constant, which lets
     * onRequestPermissionsResult use it as a switch case label.
     */
    private final int permissionRequestCode = 1;
    /**
     * Matched in onActivityResult to recognise the return from the camera capture started in
     * onOptionsItemSelected.
     */
    private final int cameraRequestCode = 7;

    /**
     * 0 is the album grid, 1 is one album's image grid, 2 is the full-screen pager. Set only
     * through setViewMode, and stepped back one level by onBackPressed.
     */
    int viewMode = 0;

    RecyclerView albumList;
    RecyclerView imageList;
    TextView emptyText;
    ActionBar actionBar;
    Toolbar toolbar;
    ViewPager viewPager;
    MenuItem doneItem;
    MenuItem toggleItem;
    /**
     * Absolute path of the file the camera was told to write. onActivityResult reads it back to
     * check the file exists and to send it to the media scanner.
     */
    String capturedImagePath;

    AlbumAdapter albumAdapter;
    GalleryImageAdapter imageAdapter;

    private ImagePagerAdapter pagerAdapter;

    /**
     * Scratch list that loadMedia refills for images and then for videos; imageAlbums and
     * videoAlbums keep the separate results.
     */
    List<Album> albums;
    List<MediaItem> albumImages = new ArrayList<>();
    List<Album> imageAlbums = new ArrayList<>();
    List<Album> videoAlbums = new ArrayList<>();
    ActionMode actionMode;
    SelectionCallback selectionCallback;
    boolean inSelectionMode = false;

    /**
     * -1 means no limit, because selectedCount starts at 0 and only rises, so it can never equal
     * -1 in updateSelectionCount.
     */
    int maxSelection = -1;
    /**
     * 0 means images only. 1 means images are shown and videos can be toggled on. 2 means videos
     * are shown. The toggle menu item flips between 1 and 2.
     */
    int mediaType = 0;
    /**
     * Maximum video size in bytes, compared against MediaItem.size; -1 disables the check.
     */
    long maxVideoSize = -1;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize
        setContentView(R.layout.activity_gallery_picker);
        context = this;
        if (savedInstanceState != null) {
            capturedImagePath = savedInstanceState.getString("capturedImagePath");
        }

        // Each extra is read only when present, so a missing extra keeps the field's default of no
        // limit or images only.
        if (getIntent().hasExtra("maxSelectionLimit")) {
            maxSelection = getIntent().getExtras().getInt("maxSelectionLimit");
        }

        if (getIntent().hasExtra("isShowVideo")) {
            // A true flag starts in state 1 (images shown, videos available), not 2, so the album
            // grid always opens on images.
            mediaType = getIntent().getExtras().getBoolean("isShowVideo") ? 1 : 0;
        }

        if (getIntent().hasExtra("videoSizeLimit")) {
            maxVideoSize = getIntent().getExtras().getLong("videoSizeLimit");
        }

        // set toolbar

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // find views by id

        actionBar = getSupportActionBar();
        emptyText = findViewById(R.id.tv_no_image);
        albumList = findViewById(R.id.rv_album);
        imageList = findViewById(R.id.rv_image);
        viewPager = findViewById(R.id.view_pager_image);

        // setup grid
        albumList.setHasFixedSize(true);
        // Albums use a two-column grid and images a three-column grid; both lists live in the same
        // layout and only their visibility changes.
        albumList.setLayoutManager(new GridLayoutManager(this, 2));
        albumList.setItemAnimator(new DefaultItemAnimator());
        imageList.setHasFixedSize(true);
        imageList.setLayoutManager(new GridLayoutManager(this, 3));
        imageList.setItemAnimator(new DefaultItemAnimator());

        // check for permission

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(MyGalleryPickerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }

    }

    /**
     * Builds imageAlbums and, when videos are enabled, videoAlbums, by querying folders first and
     * then each folder's items, newest first by DATE_TAKEN. It also resets the screen to the album
     * grid with fresh adapters, so it serves both the first load and the reload after a camera
     * capture.
     */
    private void loadMedia() {

        // load images

        String[] folderProjection = new String[]{MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME};

        String[] imageProjection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.ORIENTATION};

        // The selection closes the parenthesis the provider wraps around the where clause and
        // appends GROUP BY on PARENT, so one row comes back per folder holding images rather than
        // one per image.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                folderProjection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=? ) GROUP BY ( " + MediaStore.Files.FileColumns.PARENT + " ",
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)}, null);

        if (cursor != null && cursor.moveToFirst()) {
            albums = new ArrayList<>();
            int parentColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
            int bucketColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

            do {

                // Second query per folder: every image whose PARENT equals this folder's id,
                // giving all six projected columns for each MediaItem.
                Cursor imageCursor = context.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        imageProjection,
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=? and " + MediaStore.Files.FileColumns.PARENT + "=?",
                        new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(cursor.getLong(parentColumn))},
                        " " + MediaStore.Files.FileColumns.DATE_TAKEN + " DESC ");

                if (imageCursor != null) {
                    // A folder whose item query returns no rows is skipped entirely, so every
                    // Album added here has at least one item, which bindAlbum relies on when it
                    // reads items.get(0).
                    if (imageCursor.moveToFirst()) {
                        albumImages = new ArrayList<>();
                        int pathColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        int nameColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int timeColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
                        int mimeColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                        int sizeColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                        int orientationColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);

                        do {
                            albumImages.add(new MediaItem(
                                    imageCursor.getString(pathColumn),
                                    imageCursor.getString(nameColumn),
                                    imageCursor.getLong(timeColumn),
                                    imageCursor.getString(mimeColumn),
                                    imageCursor.getLong(sizeColumn),
                                    imageCursor.getInt(orientationColumn)
                            ));
                        } while (imageCursor.moveToNext());
                        // A fresh albumImages list is made for every folder, so each Album owns
                        // its own item list rather than sharing the field's list.
                        albums.add(new Album(cursor.getLong(parentColumn), cursor.getString(bucketColumn), albumImages));
                    }
                    imageCursor.close();
                }

            } while (cursor.moveToNext());
            cursor.close();
            // Copied into imageAlbums because albums is reassigned for the video pass below; if no
            // image folder is found, imageAlbums keeps its previous contents.
            imageAlbums = new ArrayList<>();
            imageAlbums.addAll(albums);

        } else if (cursor != null) {
            cursor.close();
        }

        // The image grid adapter starts empty and is filled when an album is tapped; the album
        // grid always opens on image albums, so a video mode is switched back to images.
        if (mediaType == 2) {
            mediaType = 1;
            if (toggleItem != null) {
                toggleItem.setIcon(R.drawable.ic_video_library_white_24dp);
                toggleItem.setTitle(R.string.menu_toggle_show_video);
            }
        }
        setViewMode(0);
        imageAdapter = new GalleryImageAdapter();
        imageList.setAdapter(imageAdapter);
        albumAdapter = new AlbumAdapter(imageAlbums);
        albumList.setAdapter(albumAdapter);

        // load videos if enabled
        if (mediaType == 0) {
            // With mediaType 0 the video folders are never queried and videoAlbums stays empty.
            return;
        }
        // Same two-step folder then items scan as the image pass, filtered on MEDIA_TYPE_VIDEO and
        // without the ORIENTATION column.
        String[] videoFolderProjection = new String[]{MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME};
        String[] videoProjection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE};

        Cursor vCursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                videoFolderProjection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=? ) GROUP BY ( " + MediaStore.Files.FileColumns.PARENT + " ",
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)}, null);

        if (vCursor != null && vCursor.moveToFirst()) {

            albums = new ArrayList<>();

            int parentColumn = vCursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
            int bucketColumn = vCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

            do {

                Cursor imageCursor = context.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        videoProjection,
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=? " +
                                " and " + MediaStore.Files.FileColumns.PARENT + "=?",
                        new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                                , String.valueOf(vCursor.getLong(parentColumn))}, " " + MediaStore.Files.FileColumns.DATE_TAKEN + " DESC ");

                if (imageCursor != null) {
                    if (imageCursor.moveToFirst()) {

                        albumImages = new ArrayList<>();

                        int pathColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        int nameColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int timeColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
                        int mimeColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                        int sizeColumn = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

                        do {
                            // Videos get orientation 0 because ORIENTATION is not in
                            // videoProjection.
                            albumImages.add(new MediaItem(
                                    imageCursor.getString(pathColumn),
                                    imageCursor.getString(nameColumn),
                                    imageCursor.getLong(timeColumn),
                                    imageCursor.getString(mimeColumn),
                                    imageCursor.getLong(sizeColumn),
                                    0
                            ));
                        } while (imageCursor.moveToNext());
                        albums.add(new Album(vCursor.getLong(parentColumn), vCursor.getString(bucketColumn), albumImages));
                    }
                    imageCursor.close();
                }
            } while (vCursor.moveToNext());

            vCursor.close();

            // Filled only when at least one video folder is found; refreshAlbumList shows the
            // empty text when it is empty.
            videoAlbums = new ArrayList<>();
            videoAlbums.addAll(albums);
        } else if (vCursor != null) {
            vCursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_image_picker, menu);
        doneItem = menu.findItem(R.id.done_image_picker_view_pager);
        // The toggle item is made visible only when videos are enabled, and setViewMode hides it
        // again inside an album.
        toggleItem = menu.findItem(R.id.toggle_image_video);
        if (mediaType != 0) {
            toggleItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.done_image_picker_view_pager) {
            // Done is visible only on the pager, and returns just the item on the current page as
            // a one-element list.
            returnSelectedImages(pagerAdapter.getCurrentImages());
        } else if (itemId == R.id.camera_image_picker_view_pager) {
            // The capture is started only when some app can handle ACTION_IMAGE_CAPTURE; otherwise
            // a toast is shown.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);

                // If the public DCIM directory is missing it is created; a failed mkdir aborts the
                // capture with a toast.
                if (!storageDir.exists()) {
                    boolean isCreate = storageDir.mkdir();
                    if (!isCreate) {
                        Toast.makeText(context, "Unable to create directory to store camera Image!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }

                // The file name is "Camera_" plus a second-resolution timestamp in yyyyMMdd_HHmmss
                // form, so two captures in the same second would get the same name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File imageFile = new File(storageDir, "Camera_" + timeStamp + ".jpg");
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                // Remembered here because onActivityResult needs the path, and the camera is told
                // to write to exactly this file through EXTRA_OUTPUT.
                capturedImagePath = imageFile.getAbsolutePath();
                startActivityForResult(takePictureIntent, cameraRequestCode);

            } else {
                Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.toggle_image_video) {
            // Flips between showing images (1) and videos (2) and swaps the icon and title to
            // offer the other kind. With mediaType 0 the item stays hidden, so the default branch
            // does nothing.
            switch (mediaType) {
                case 1:
                    mediaType = 2;
                    toggleItem.setIcon(R.drawable.ic_image_white_24dp);
                    toggleItem.setTitle(R.string.menu_toggle_show_image);
                    refreshAlbumList();
                    break;
                case 2:
                    mediaType = 1;
                    toggleItem.setIcon(R.drawable.ic_video_library_white_24dp);
                    toggleItem.setTitle(R.string.menu_toggle_show_video);
                    refreshAlbumList();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the album grid from imageAlbums or videoAlbums to match mediaType. An empty list
     * hides the grid and shows a matching message instead.
     */
    private void refreshAlbumList() {
        switch (mediaType) {
            case 1:
                if (imageAlbums != null && imageAlbums.size() > 0) {
                    albumList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    albumAdapter = new AlbumAdapter(imageAlbums);
                    albumList.setAdapter(albumAdapter);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.cant_find_any_image_to_show);
                    albumList.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (videoAlbums != null && videoAlbums.size() > 0) {
                    albumList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    albumAdapter = new AlbumAdapter(videoAlbums);
                    albumList.setAdapter(albumAdapter);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.cant_find_any_video_to_show);
                    albumList.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturedImagePath", capturedImagePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a successful return from the camera request is ignored, including a
        // cancelled capture.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            // Sending ACTION_MEDIA_SCANNER_SCAN_FILE for the new file asks the media scanner to
            // add it to MediaStore so the later queries can find it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            if (TextUtils.isEmpty(capturedImagePath)) {
                return;
            }
            File file = new File(capturedImagePath);
            if (!file.exists()) {
                return;
            }
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
            // Reloading resets the screen to the image album grid, whatever album or media kind
            // was showing before the capture.
            loadMedia();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    loadMedia();
                } else {
                    Toast.makeText(context, "Permission to access storage was denied!\n App is not able to get your images!", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Switches which of the three views is visible and which menu items show. Modes 1 and 2
     * dereference doneItem without a check, so they assume the options menu already exists.
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        switch (viewMode) {
            case 0:
                actionBar.setTitle("My Gallery");
                albumList.setVisibility(View.VISIBLE);
                imageList.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                if (doneItem != null) {
                    doneItem.setVisible(false);
                }
                // toggleItem is checked for null because loadMedia, which calls this with mode 0,
                // can run from onCreate before the options menu is created.
                if (mediaType != 0 && toggleItem != null) {
                    toggleItem.setVisible(true);
                }
                break;
            case 1:
                doneItem.setVisible(false);
                albumList.setVisibility(View.GONE);
                imageList.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                if (mediaType != 0) {
                    toggleItem.setVisible(false);
                }
                break;
            case 2:
                // albumList is not touched here because mode 2 is only entered from mode 1, where
                // it is already hidden.
                doneItem.setVisible(true);
                imageList.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                if (mediaType != 0) {
                    toggleItem.setVisible(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps one screen outward, pager to image grid to album grid; only from the album
        // grid does it leave the activity.
        switch (viewMode) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                setViewMode(0);
                break;
            case 2:
                setViewMode(1);
                break;
            default:
                break;
        }
    }

    // selection callback
    public class SelectionCallback implements ActionMode.Callback {

        /**
         * selectedCount mirrors how many items carry selected=true. doneItem here is the
         * contextual menu's done item, separate from the activity's toolbar doneItem.
         */
        int selectedCount = 0;
        MenuItem doneItem;

        SelectionCallback() {
            this.selectedCount = 0;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the contextual menu and sets inSelectionMode, which switches image taps
            // from opening the pager to toggling selection.
            mode.getMenuInflater().inflate(R.menu.contextual_menu_gallery_image_picker, menu);
            doneItem = menu.findItem(R.id.done_image_picker);
            inSelectionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called again by actionMode.invalidate() after every toggle, updating the count in
            // the title and showing done only when at least one item is selected.
            mode.setTitle("Selected : " + selectedCount);
            if (selectedCount == 0) {
                doneItem.setVisible(false);
            } else {
                doneItem.setVisible(true);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.done_image_picker) {
                // perform image passing
                returnSelectedImages(imageAdapter.getSelectedImages());
            }
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode in any way (done, back, or deselecting the last item) clears all
            // selections in the current grid.
            inSelectionMode = false;
            imageAdapter.clearSelection();
        }

        boolean updateSelectionCount(boolean isSelect) {
            // Refuses only a new selection when the limit is reached; deselecting is always
            // accepted. Example: maxSelection 3, count 3: selecting returns false, deselecting
            // drops the count to 2 and returns true.
            if (selectedCount == maxSelection && isSelect) {
                return false;
            } else {
                selectedCount = isSelect ? selectedCount + 1 : selectedCount - 1;
                return true;
            }
        }

        void finishIfNoneSelected() {
            // Called after each accepted toggle, so removing the last selection closes the
            // contextual mode automatically.
            if (selectedCount == 0) {
                actionMode.finish();
            }
        }
    }

    /**
     * Shared exit for both the grid selection and the pager's done item. A null list, which
     * getCurrentImages returns on failure, is dropped silently. An empty list only shows a toast
     * and keeps the picker open.
     */
    private void returnSelectedImages(List<MediaItem> selectedImages) {

        if (selectedImages == null) {
            return;
        }

        // While showing videos with a size limit, only the first item of the list is checked here;
        // grid taps are checked one by one in the image click listener.
        if (selectedImages.size() == 0) {
            Toast.makeText(context, "No images are selected!", Toast.LENGTH_SHORT).show();
            return;
        } else if (mediaType == 2 && maxVideoSize != -1 && selectedImages.get(0).size > maxVideoSize) {
            Toast.makeText(context, "You can't select video with size more than " + Formatter.formatShortFileSize(context, maxVideoSize), Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> pathList = new ArrayList<>();
        for (MediaItem image : selectedImages) {
            pathList.add(image.path);
        }

        // Converted to a String[] because the caller reads the paths from the
        // "selectedImagePathArray" extra as an array.
        String[] pathArray = new String[pathList.size()];
        pathArray = pathList.toArray(pathArray);

        Intent result = new Intent();
        result.putExtra("selectedImagePathArray", pathArray);

        // The "isResultContainVideos" flag is added only when videos were being shown; for images
        // the extra is absent.
        if (mediaType == 2) {
            // the result contain video
            result.putExtra("isResultContainVideos", true);
        }

        setResult(RESULT_OK, result);
        finish();
    }

    /******************************************************************************************

     * adapters for album list and image list

     ******************************************************************************************/

    // Album adapter
    public class AlbumAdapter extends RecyclerView.Adapter {

        /**
         * This adapter holds the list it was given, either imageAlbums or videoAlbums, and reads
         * it live.
         */
        private List<Album> albums;

        public AlbumAdapter(List<Album> albums) {
            this.albums = albums;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A single view type is used, so viewType is passed on but never affects the layout.
            return createAlbumHolder(parent, viewType);
        }

        public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album, parent, false);
            return new AlbumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAlbum((AlbumViewHolder) holder, position);
        }

        public void bindAlbum(AlbumViewHolder holder, int position) {
            // The cover is the first item of the album, which is its newest item because loadMedia
            // sorts by DATE_TAKEN descending; the list is never empty.
            Album a = albums.get(position);
            holder.albumNameText.setText(a.name);
            Glide.with(holder.albumNameText.getContext())
                    .load(a.items.get(0).path)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .priority(Priority.HIGH)
                    .centerCrop()
                    .placeholder(R.drawable.ic_image_gray_24dp)
                    .override(400, 400)
                    .animate(R.anim.fade_in)
                    .into(holder.coverView);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView albumNameText;

            AlbumViewHolder(View v) {
                super(v);
                coverView = v.findViewById(R.id.iv_album);
                albumNameText = v.findViewById(R.id.tv_album_name);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition() returns -1 when the holder is no longer bound to a
                        // position, for example during a data change, so the tap is ignored then.
                        if (getAdapterPosition() == -1) {
                            return;
                        }
                        actionBar.setTitle(albums.get(getAdapterPosition()).name);
                        imageAdapter.setImages(albums.get(getAdapterPosition()).items);

                        // The grid and a new pager adapter get the same album items in the same
                        // order, so a grid position can be used directly as a pager page index.
                        pagerAdapter = new ImagePagerAdapter();
                        pagerAdapter.setImages(albums.get(getAdapterPosition()).items);

                        viewPager.setAdapter(pagerAdapter);
                        setViewMode(1);
                    }
                });
            }
        }
    }

    // Image Adapter
    public class GalleryImageAdapter extends RecyclerView.Adapter {

        /**
         * Null until setImages is first called from an album tap.
         */
        List<MediaItem> images;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageHolder(parent, viewType);
        }

        public ImageViewHolder createImageHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindImage((ImageViewHolder) holder, position);
        }

        void setImages(List<MediaItem> images) {
            // Only the list is copied; the MediaItem objects are shared with the album and the
            // pager, so the selected flags set here change those same objects.
            this.images = new ArrayList<>();
            this.images.addAll(images);
            notifyDataSetChanged();
        }

        public void bindImage(ImageViewHolder item, int position) {
            MediaItem i = images.get(position);
            Glide.with(item.imageView.getContext())
                    .load(i.path)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .priority(Priority.HIGH)
                    .centerCrop()
                    .placeholder(R.drawable.ic_image_gray_24dp)
                    .override(200, 200)
                    .animate(R.anim.fade_in)
                    .into(item.imageView);
            // The overlay follows the item's selected flag on every bind, so notifyItemChanged
            // after a toggle is enough to redraw it.
            item.selectedOverlay.setVisibility(i.selected ? View.VISIBLE : View.GONE);

            try {
                // Without a display name the part of the path after the last slash is used, for
                // example "/DCIM/Camera/a.jpg" gives "a.jpg". A path with no slash is shown whole,
                // since lastIndexOf gives -1 and the substring starts at 0. A null path throws and
                // is shown as "-".
                item.nameText.setText(TextUtils.isEmpty(i.displayName) ? i.path.substring(i.path.lastIndexOf("/") + 1) : i.displayName);
            } catch (Exception e) {
                e.printStackTrace();
                item.nameText.setText("-");
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        /**
         * Clears flags only on this grid's items, which are the only ones the selection callback
         * could have set.
         */
        void clearSelection() {
            for (MediaItem image : images) {
                if (image.selected) {
                    image.selected = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns selected items in grid order, which is newest first.
         */
        public List<MediaItem> getSelectedImages() {

            List<MediaItem> selectedImages = new ArrayList<>();

            for (MediaItem image : images) {
                if (image.selected) {
                    selectedImages.add(image);
                }
            }

            return selectedImages;
        }

        // view holder of image list
        class ImageViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            ImageView selectedOverlay;
            TextView nameText;

            ImageViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.iv_image);
                selectedOverlay = v.findViewById(R.id.iv_image_selected);
                nameText = v.findViewById(R.id.tv_image_name);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (getAdapterPosition() == -1) {
                            return;
                        }

                        if (inSelectionMode) {
                            int pos = getAdapterPosition();

                            // In video mode each oversized item is refused at tap time, before the
                            // selection count changes.
                            if (mediaType == 2 && maxVideoSize != -1 && images.get(pos).size > maxVideoSize) {
                                Toast.makeText(context, "You can't select video with size more than " + Formatter.formatShortFileSize(context, maxVideoSize), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The count is updated before the flag is flipped, so a refused
                            // selection leaves both the count and the item unchanged and only
                            // shows the limit toast.
                            if (!selectionCallback.updateSelectionCount(!images.get(pos).selected)) {
                                Toast.makeText(context, "You can select up to " + maxSelection + " images!", Toast.LENGTH_SHORT).show();
                            } else {
                                images.get(pos).selected = !images.get(pos).selected;
                                notifyItemChanged(pos);
                                // invalidate() makes the ActionMode call onPrepareActionMode
                                // again, which refreshes the title count and the done item's
                                // visibility.
                                actionMode.invalidate();
                                selectionCallback.finishIfNoneSelected();
                            }
                        } else {
                            // Outside selection mode a tap opens the pager at the same index,
                            // relying on the pager holding the same list as the grid.
                            viewPager.setCurrentItem(getAdapterPosition());
                            setViewMode(2);
                        }
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (getAdapterPosition() == -1) {
                            return false;
                        }
                        // A long press starts selection mode only when none is active; a long
                        // press during selection does nothing more.
                        if (!inSelectionMode) {
                            selectionCallback = new SelectionCallback();
                            actionMode = startActionMode(selectionCallback);
                        }
                        // Returning false leaves the long press unconsumed, so the click listener
                        // also runs when the finger lifts and, with selection mode now on, selects
                        // the pressed item.
                        return false;
                    }
                });
            }
        }
    }

    // viewpager adapter

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * A private copy of one album's items, set when the album is tapped; the current page
         * index into it is what the done item returns.
         */
        List<MediaItem> images;

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return instantiatePageView(collection, position);
        }

        public View instantiatePageView(final ViewGroup collection, final int position) {

            if (mediaType == 2) {
                // video
                @SuppressLint("InflateParams")
                View videoView = LayoutInflater.from(collection.getContext()).inflate(R.layout.row_inner_single_video, null);
                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setDataAndType on the next line replaces the data given here and adds
                        // the MIME type, so the chooser looks for video players.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(images.get(position).path));
                        intent.setDataAndType(FileProvider.getUriForFile(context, "com.brirotro.edu.provider", new File(images.get(position).path)), "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                });
                Glide.with(collection.getContext())
                        .load(images.get(position).path)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .priority(Priority.HIGH)
                        .override(600, 600)
                        .placeholder(R.drawable.ic_image_gray_24dp)
                        .animate(R.anim.fade_in)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                ((ImageView) videoView.findViewById(R.id.iv)).setImageBitmap(resource);
                            }
                        });
                // The page must be added to the container here and the same view returned, because
                // isViewFromObject compares the two by identity and destroyItem removes it.
                collection.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return videoView;
            } else {
                //image

                TouchImageView imageView = new TouchImageView(collection.getContext());
                // Image pages get a TouchImageView that is filled with a bitmap decoded at no more
                // than 600 by 600, through a SimpleTarget rather than straight into the view.
                Glide.with(collection.getContext())
                        .load(images.get(position).path)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .priority(Priority.HIGH)
                        .override(600, 600)
                        .placeholder(R.drawable.ic_image_gray_24dp)
                        .animate(R.anim.fade_in)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                            }
                        });
                collection.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiatePageView added and returned for this
            // position.
            container.removeView((View) object);
        }


        @Override
        public int getCount() {
            return images.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity match works because each page's key object is the page view itself.
            return view == object;
        }

        /**
         * Copies the list so later changes to the album's list do not shift the pager's pages, and
         * notifies the pager to rebuild.
         */
        void setImages(List<MediaItem> myImages) {
            images = new ArrayList<>();
            images.addAll(myImages);
            notifyDataSetChanged();
        }

        /**
         * Wraps the item on the current page in a one-element list. If the index lookup fails, it
         * returns null, which returnSelectedImages ignores without a message.
         */
        List<MediaItem> getCurrentImages() {
            List<MediaItem> item = new ArrayList<>();
            try {
                item.add(images.get(viewPager.getCurrentItem()));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return item;
        }
    }
}

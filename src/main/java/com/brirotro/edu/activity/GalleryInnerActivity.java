package com.brirotro.edu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ExtendedViewPager;
import com.brirotro.edu.utils.FileUtils;
import com.brirotro.edu.utils.TouchImageView;
import com.welrevo.activities.MyGalleryPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * One gallery album ("category_id", "category_name"): its photos, videos and YouTube links in a
 * grid. A photo opens full screen in a zoomable pager over the grid, a video plays in
 * VideoStreamActivity, a YouTube link opens in the app that shows YouTube. Teachers and admins
 * with the gallery add right add photos from the picker or a YouTube link; content shared into the
 * app (the share action with its "ParcelableExtra" or "ParcelableArrayListExtra" images, or a
 * "YouTubeLink") is added to this album as the screen opens. Anything added makes the screen
 * return RESULT_OK, so the album list reloads.
 */
public class GalleryInnerActivity extends BaseAppCompatActivity {

    private final int pickerRequestCode = 21;

    private String categoryId;
    private final List<JSONObject> items = new ArrayList<>();
    private final List<JSONObject> photos = new ArrayList<>();
    private RecyclerView.Adapter<ItemHolder> itemAdapter;
    private TextView emptyText;
    private View fullScreenView;
    private RecyclerView recyclerView;
    private ExtendedViewPager viewPager;
    private TextView photoNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_inner);
        ApiClient.getInstance().createServiceWithInterceptor();
        categoryId = getIntent().getStringExtra("category_id");
        setToolbarTitle(getIntent().getStringExtra("category_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyText = (TextView) findViewById(R.id.noRecordTextView);
        fullScreenView = findViewById(R.id.containerFullScreen);
        photoNameView = (TextView) findViewById(R.id.tvImageName);
        viewPager = (ExtendedViewPager) findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                photoNameView.setText(name(photos.get(position)));
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        itemAdapter = new RecyclerView.Adapter<ItemHolder>() {
            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_gallery_list, parent, false));
            }

            @Override
            public void onBindViewHolder(ItemHolder holder, int position) {
                holder.bind(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        recyclerView.setAdapter(itemAdapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        if ((currentUser.isTeacher() || currentUser.isAdmin()) && getUserProfile() != null && getUserProfile().gallery.add == 1) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseWhatToAdd();
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        loadItems();
        addSharedContent(getIntent());
    }

    /** The file name of a photo's or a video's address, or "YouTube video" for a link. */
    private static String name(JSONObject item) {
        if ("youtube".equals(item.optString("type"))) {
            return "YouTube video";
        }
        String path = item.optString("video".equals(item.optString("type")) ? "video_url" : "image_name");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void loadItems() {
        if (!AppUtils.isNetworkAvailable(this)) {
            emptyText.setText(R.string.no_record_tv_no_connection);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getGalleryImages(currentUser.token, Integer.parseInt(categoryId))
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        AppUtils.dismissDialog(progressDialog);
                        try {
                            JSONObject reply = new JSONObject(response.body().string());
                            items.clear();
                            photos.clear();
                            if (reply.getString("status").equalsIgnoreCase("ok")) {
                                JSONArray data = reply.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    items.add(data.getJSONObject(i));
                                    if ("image".equals(data.getJSONObject(i).optString("type"))) {
                                        photos.add(data.getJSONObject(i));
                                    }
                                }
                            }
                            emptyText.setText(reply.getString("messages"));
                            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                            itemAdapter.notifyDataSetChanged();
                            viewPager.setAdapter(new PhotoPagerAdapter());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(GalleryInnerActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) return;
                        AppUtils.dismissDialog(progressDialog);
                        emptyText.setText(R.string.server_error);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void open(JSONObject item) {
        switch (item.optString("type")) {
            case "image":
                viewPager.setCurrentItem(photos.indexOf(item), false);
                photoNameView.setText(name(item));
                fullScreenView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                break;
            case "video":
                startActivity(new Intent(this, VideoStreamActivity.class).putExtra("videoUrl", item.optString("video_url")));
                break;
            default:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + item.optString("youtube_id"))));
                break;
        }
    }

    private void chooseWhatToAdd() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{getString(R.string.gallery_add_photos), getString(R.string.gallery_add_youtube_link)}, (dialog, which) -> {
                    if (which == 0) {
                        startActivityForResult(new Intent(this, MyGalleryPickerActivity.class).putExtra("isShowVideo", false), pickerRequestCode);
                    } else {
                        askYoutubeLink();
                    }
                }).show();
    }

    private void askYoutubeLink() {
        final View view = getLayoutInflater().inflate(R.layout.custom_dialog_youtube_link, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.gallery_add_youtube_link)
                .setView(view)
                .setPositiveButton(R.string.add, (dialog, which) -> addYoutubeLink(((EditText) view.findViewById(R.id.etYoutubeLink)).getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addYoutubeLink(String link) {
        if (!AppUtils.isYoutubeUrl(link)) {
            Toast.makeText(this, R.string.gallery_not_youtube_link, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject body = new JSONObject().put("category_id", categoryId).put("youtube_link", link);
            progressDialog.show();
            ApiClient.getInstance().getApiService().getImageGalary(currentUser.token,
                    RequestBody.create(MediaType.parse("application/json"), body.toString())).enqueue(new AddCallback(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Uploads the photos one after another, then reads the album again. */
    private void upload(final List<File> files) {
        if (files.isEmpty()) {
            loadItems();
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(this);
            return;
        }
        File file = files.remove(0);
        progressDialog.show();
        ApiClient.getInstance().getApiService().uploadGallary(currentUser.token,
                RequestBody.create(MediaType.parse("text/plain"), categoryId),
                MultipartBody.Part.createFormData("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file)))
                .enqueue(new AddCallback(files));
    }

    /** Handles what an upload or a link added: on "ok" the album changed; the rest of the photos go next. */
    private class AddCallback extends ApiCallback<ResponseBody> {
        private final List<File> rest;

        AddCallback(List<File> rest) {
            super(progressDialog);
            this.rest = rest;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            AppUtils.dismissDialog(progressDialog);
            try {
                JSONObject reply = new JSONObject(response.body().string());
                Toast.makeText(GalleryInnerActivity.this, reply.getString("messages"), Toast.LENGTH_SHORT).show();
                if (reply.getString("status").equalsIgnoreCase("ok")) {
                    setResult(RESULT_OK);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(GalleryInnerActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
            }
            upload(rest == null ? new ArrayList<File>() : rest);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            super.onFailure(call, t);
            if (isRetrying()) return;
            AppUtils.dismissDialog(progressDialog);
            Toast.makeText(GalleryInnerActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** Adds the content that was shared into the app and handed on with this screen's intent. */
    private void addSharedContent(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return;
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("YouTubeLink"))) {
            addYoutubeLink(intent.getStringExtra("YouTubeLink"));
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (intent.getParcelableExtra("ParcelableExtra") != null) {
            uris.add((Uri) intent.getParcelableExtra("ParcelableExtra"));
        }
        ArrayList<Parcelable> list = intent.getParcelableArrayListExtra("ParcelableArrayListExtra");
        for (int i = 0; list != null && i < list.size(); i++) {
            uris.add((Uri) list.get(i));
        }
        List<File> files = new ArrayList<>();
        for (Uri uri : uris) {
            File file = "file".equals(uri.getScheme()) ? new File(uri.getPath())
                    : FileUtils.copyUriToFile(this, uri, AppUtils.getUploadsDirectoryPath(this), FileUtils.getDisplayName(this, uri));
            if (file != null && file.exists()) {
                files.add(file);
            }
        }
        upload(files);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickerRequestCode && resultCode == RESULT_OK && data != null) {
            List<File> files = new ArrayList<>();
            for (String path : data.getStringArrayExtra("selectedImagePathArray")) {
                files.add(new File(path));
            }
            upload(files);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes a photo shown full screen first. Opened from a push ("startMainActivity"), the
     * screen goes on to the album list.
     */
    @Override
    public void onBackPressed() {
        if (fullScreenView.getVisibility() == View.VISIBLE) {
            fullScreenView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (getIntent().hasExtra("startMainActivity")) {
            startActivity(new Intent(this, SuperActivity.class).putExtra("menu_name", 19).putExtra("showDashboard", true));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailView;
        private final TextView nameView;

        ItemHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.ivThumbnail);
            nameView = (TextView) itemView.findViewById(R.id.tvTitle);
            itemView.findViewById(R.id.noImagesView).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        open(items.get(getAdapterPosition()));
                    }
                }
            });
        }

        void bind(JSONObject item) {
            nameView.setText(name(item));
            String type = item.optString("type");
            Picasso.with(GalleryInnerActivity.this)
                    .load(type.equals("image") ? AppUtils.galleryThumbnailBaseUrl + item.optString("image_name")
                            : type.equals("youtube") ? AppUtils.getYoutubeThumbnailUrl(item.optString("youtube_id")) : null)
                    .error(R.drawable.ic_gallery_default_image)
                    .placeholder(R.drawable.ic_gallery_default_image)
                    .into(thumbnailView);
        }
    }

    /** The album's photos, each zoomable, for the full-screen view. */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView imageView = new TouchImageView(container.getContext());
            imageView.setContentDescription(name(photos.get(position)));
            Picasso.with(GalleryInnerActivity.this)
                    .load(AppUtils.galleryThumbnailBaseUrl + photos.get(position).optString("image_name"))
                    .error(R.drawable.ic_gallery_default_image)
                    .into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

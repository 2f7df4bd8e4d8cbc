/*
 * Shows the user's gallery albums in a two-column grid, loaded from the server and reloaded by
 * pull-to-refresh or when an album screen returns RESULT_OK. Tapping an album opens
 * GalleryInnerActivity. When the fragment was opened with share arguments (intentAction and
 * intentType), that tap also forwards the shared content, and only the first tap does so. Teachers
 * and admins with the gallery add right get a button that names a new album and posts it through
 * createAlbum, which appends it locally and usually opens it. The adapter, the loaders and the
 * empty-state helpers all share the albums list, and whether it is empty decides between the grid
 * and the placeholder text.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.GalleryInnerActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.GalleryListAdapter;
import com.brirotro.edu.beans.VideoCategory;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Registers itself as the swipe listener, so a pull-down runs onRefresh.
 */
public class GalleryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private GalleryListAdapter albumAdapter;
	private TextView noRecordText;
	/**
	 * Backing list handed to the adapter; after the adapter is built it is only cleared and filled
	 * in place, so the adapter keeps seeing the same instance.
	 */
	private ArrayList<VideoCategory> albums;
	/**
	 * Holds the last parsed server list; its contents are copied into albums.
	 */
	private ArrayList<VideoCategory> fetchedAlbums;
	/**
	 * When these arguments carry share data the fragment works as an album picker; the field is
	 * set to null after the first album is opened.
	 */
	private Bundle arguments;
	private View instructionView;
	/**
	 * Request code for both album launches; onActivityResult matches it with the literal 178, so
	 * the two must change together.
	 */
	private final int requestCode = 178;
    /**
     * Host activity captured in onCreate; onResume casts it to SuperActivity.
     */
    private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        arguments = getArguments();
        context=getActivity();
		// Prepares the shared ApiClient service before loadAlbums or createAlbum call
		// getApiService.
		ApiClient.getInstance().createServiceWithInterceptor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        loadAd(view.findViewById(R.id.adView), 40);
		noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
		FloatingActionButton fabAddalbum = (FloatingActionButton) view.findViewById(R.id.fab_add_album);

		// Created before the adapter so that the adapter and the loaders share this one instance.
		albums = new ArrayList<>();
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(R.color.purple);
		swipeRefresh.setOnRefreshListener(GalleryFragment.this);
		recyclerView = (RecyclerView) view.findViewById(R.id.rv);
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Pull-to-refresh only while the list is scrolled to the top
				int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
				swipeRefresh.setEnabled(firstVisibleItem == 0);
			}
		});

		// A tap needs a network connection; without one only a toast is shown and nothing opens.
		albumAdapter = new GalleryListAdapter(context, albums, new GalleryListAdapter.GalleryClickListener() {
			@Override
			public void onGalleryClick(VideoCategory videoCategory, int position) {
				if (!AppUtils.isNetworkAvailable(context)) {
					AppUtils.showNoInternetToast(context);
				} else {
					Intent intent = new Intent(context, GalleryInnerActivity.class);
					intent.putExtra("category_id", videoCategory.categoryId);
					intent.putExtra("category_name", videoCategory.categoryName);
					// Opened to pick an album for shared content: pass the shared data on once
					if (arguments != null && !TextUtils.isEmpty(arguments.getString("intentAction")) && !TextUtils.isEmpty(arguments.getString("intentType"))) {
						intent.setAction(arguments.getString("intentAction"));
						intent.setType(arguments.getString("intentType"));
						// A YouTube link takes the place of the parcelable extras: with a link
						// only the link is forwarded, otherwise both the single and the list
						// parcelables are passed, possibly as null.
						if (TextUtils.isEmpty(arguments.getString("YouTubeLink"))) {
                            intent.putExtra("ParcelableExtra", (Parcelable) arguments.getParcelable("ParcelableExtra"));
                            intent.putExtra("ParcelableArrayListExtra", arguments.getParcelableArrayList("ParcelableArrayListExtra"));
                        } else {
                            intent.putExtra("YouTubeLink", arguments.getString("YouTubeLink"));
                        }
						// Clearing arguments makes later taps open albums plainly and lets
						// createAlbum open new albums again. instructionView is already set here
						// because taps can only happen after onCreateView has finished.
						arguments = null;
						instructionView.setVisibility(View.GONE);
					}
					// Launched for a result so that onActivityResult can reload the grid when the
					// album screen returns RESULT_OK.
					startActivityForResult(intent, requestCode);
				}
			}
		});

		recyclerView.setAdapter(albumAdapter);

		boolean allowToAddAlbum;
		// Adding albums needs a teacher or admin session and a non-null user-details record whose
		// gallery add flag is exactly 1; any other value hides the button.
		allowToAddAlbum = (userSession.isTeacher() || userSession.isAdmin()) && getUserDetails() != null && getUserDetails().gallery.add == 1;
		if (allowToAddAlbum) {
			AppUtils.attachScrollFabBehavior(recyclerView, fabAddalbum);

            fabAddalbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.custom_dialog_add_gallery_album, null);
                    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    AppCompatButton btAdd = (AppCompatButton) dialogView.findViewById(R.id.bt_add);
                    AppCompatButton btCancel = (AppCompatButton) dialogView.findViewById(R.id.bt_cancel);
                    btAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The name is trimmed, so a name made only of spaces counts as empty.
                            String validated = ((EditText)dialogView.findViewById(R.id.et_album_name)).getText().toString().trim();
                            if (validated.length() != 0) {
                                // Without a network the dialog stays open with the typed name, so
                                // the user can try again.
                                if (!AppUtils.isNetworkAvailable(context)) {
                                    AppUtils.showNoInternetToast(context);
                                } else{
                                    // Dismissing here also fires the dismiss listener below, which
                                    // hides the keyboard.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    createAlbum(validated);
                                }
                            } else{
                                Toast.makeText(getActivity(), "Album name can't be empty!", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    btCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            try {
                                // Any exception here, such as one from a detached fragment, is
                                // printed and ignored.
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }
            });
		} else {
			fabAddalbum.setVisibility(View.GONE);
		}

		instructionView = view.findViewById(R.id.tvAlbumSelectionInstruction);
		// Same share test as in the tap handler: the instruction banner appears only when both
		// action and type are non-empty.
		if (arguments != null && !TextUtils.isEmpty(arguments.getString("intentAction")) && !TextUtils.isEmpty(arguments.getString("intentType"))) {
			instructionView.setVisibility(View.VISIBLE);
			ViewAnimationUtils2.animateIn(instructionView);
		}

		// Without a network the no-connection image is put on the placeholder, and because albums
		// is still empty, updateEmptyState shows the placeholder in place of the grid.
		if (AppUtils.isNetworkAvailable(context)) {
			loadAlbums();
		} else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
			updateEmptyState();
		}
		return view;
	}

	/**
	 * Posts the album name as JSON with the session token, encoded in UTF-8; a name of Sports Day
	 * sends {"cat_name":"Sports Day"}. The progress dialog shown here is closed by the response
	 * path, the parse-error path or the failure path.
	 */
	void createAlbum(final String varAlbumName) {
		progressDialog.show();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cat_name", varAlbumName);
			RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
			Call<ResponseBody> call = ApiClient.getInstance().getApiService().createAlbum(userSession.token,requestBody);
			call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {

				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try {
						String responseString = response.body().string();
						JSONObject jsonObject1 = new JSONObject(responseString);
						// The progress dialog is dismissed once the body parses. If parsing
						// throws, the catch below dismisses it.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						// status is compared ignoring case; any other status shows the server's
						// messages text and adds nothing.
						if (!jsonObject1.getString("status").equalsIgnoreCase("ok")) {
							Toast.makeText(getActivity(), jsonObject1.getString("messages"), Toast.LENGTH_SHORT).show();
						} else {
							// On success the album is appended locally from inserted_id and the
							// typed name, with no reload; the third VideoCategory field is left
							// null.
							final String varAlbumId = jsonObject1.getString("inserted_id");
							albums.add(new VideoCategory(varAlbumId, varAlbumName, null));
							albumAdapter.notifyDataSetChanged();
							// Switches from the placeholder to the grid when this is the first
							// album.
							updateEmptyState();

							// Open the new album unless an album is being picked for shared content
							if (arguments == null || TextUtils.isEmpty(arguments.getString("intentAction")) || TextUtils.isEmpty(arguments.getString("intentType"))) {
								Intent intent = new Intent(context, GalleryInnerActivity.class);
								intent.putExtra("category_id", varAlbumId);
								intent.putExtra("category_name", varAlbumName);
								startActivityForResult(intent, requestCode);
							}
						}
					} catch (final Exception e) {
						// Reached for a null body, unreadable JSON or a missing key such as status
						// or inserted_id.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable throwable) {
					super.onFailure(call, throwable);
					// When isRetrying reports true, the callback returns before touching the
					// dialog or showing an error.
					if (isRetrying()) return;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			// Exceptions while building the request are only printed.
			e.printStackTrace();
		}
	}


	@Override
	public void onDestroy() {
		// Dismissed before super.onDestroy so that a request still in flight does not leave the
		// dialog on screen.
		AppUtils.dismissDialog(progressDialog);
		super.onDestroy();
	}

	/**
	 * Sets the gallery title on the host toolbar on each resume; the host must be a SuperActivity
	 * or the cast fails.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((SuperActivity) context).setToolbarTitle(getString(R.string.gallery_title));
	}

	@Override
	public void onRefresh() {
		// Without a network the spinner started by the pull is stopped here, because loadAlbums is
		// not called to stop it.
		if (!AppUtils.isNetworkAvailable(context)) {
			swipeRefresh.setRefreshing(false);
			AppUtils.showNoInternetToast(context);
		} else {
			loadAlbums();
		}

	}


	private void loadAlbums() {
        // The blocking progress dialog is shown only for loads that are not pulls; a pull already
        // shows the swipe spinner.
        if(!swipeRefresh.isRefreshing()){
            progressDialog.show();
        }
		Call<ResponseBody> call = ApiClient.getInstance().getApiService().getCategory(userSession.token, 0);
		call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Both indicators are cleared first, whatever happens when the body is parsed
				// below.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				swipeRefresh.setRefreshing(false);
				try {
					String varResponse = response.body().string();
					JSONObject jsonObject = new JSONObject(varResponse);
					// The list is cleared before the status check, so a non-ok reply leaves it
					// empty and showMessage puts the server's message in the placeholder.
					albums.clear();
					if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
						// The broadcast is sent before the data is parsed, so it goes out even if
						// the data field then fails to parse.
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 19));
						// data holds a JSON array string that Gson turns into VideoCategory
						// objects; the TypeToken supplies the generic list type, which is erased
						// at runtime.
						fetchedAlbums = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<VideoCategory>>() {
						}.getType());
						albums.addAll(fetchedAlbums);
						updateEmptyState();
					} else {
						showMessage(jsonObject.getString("messages"));
					}
					// Notified in both branches because albums was cleared either way.
					albumAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable throwable) {
				super.onFailure(call, throwable);
				if (isRetrying()) return;
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeRefresh.setRefreshing(false);
				showMessage(context.getResources().getString(R.string.server_error));
			}
		});
	}

	/**
	 * Puts the message in the placeholder when there are no albums; otherwise it keeps the grid
	 * and shows the message as a toast. A detached fragment returns at once.
	 */
	private void showMessage(final String message) {
		if (getActivity() == null) return;

		if (albums.isEmpty()) {
			noRecordText.setText(message);
			recyclerView.setVisibility(View.GONE);
			noRecordText.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Chooses between the grid and the placeholder from albums alone, leaving the placeholder text
	 * unchanged.
	 */
	private void updateEmptyState() {
		if (albums.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			noRecordText.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload, so a cancelled album screen leaves the grid as it is.
		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {
			// The requestCode parameter shadows the field of the same name, so the value is
			// written here as a literal.
			case 178:
				if (AppUtils.isNetworkAvailable(context))
					loadAlbums();
				break;
		}
	}

}

/*
 * Lets the user write a suggestion with a title and a detail text and posts it to the server as
 * JSON. onCreate wires the views and builds submitCallback once. The send menu item checks both
 * fields, copies their trimmed text into title and detail, and calls fetchPopupAd, which builds
 * the request body and hands it to submitCallback. The callback reads the reply's status field:
 * "ok" returns RESULT_OK to the calling screen and closes this one, and any other value shows an
 * error toast. sendItem exists only after the options menu is created, and both the send path and
 * the callback use it to show and hide a progress indicator.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class AddSuggestionActivity extends BaseAppCompatActivity {

    private Context context;

    private MenuItem sendItem;
    private EditText suggestionTitleEdit, suggestionDetailEdit;
    private InputMethodManager inputMethodManager;
    /**
     * Trimmed field values captured when send passes validation; fetchPopupAd reads these rather
     * than the EditTexts, so they are set just before it runs.
     */
    private String title, detail;

    /**
     * Built once in onCreate and reused for every send, so repeated sends share the same handler.
     */
    private ApiCallback<ResponseBody> submitCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_suggestion);

        context = this;

        ApiClient.getInstance().createServiceWithInterceptor();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setToolbarTitle(getString(R.string.add_suggestion_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loadAd(findViewById(R.id.adView), 38);

        suggestionTitleEdit = (EditText) findViewById(R.id.suggestion_title_edittext);
        suggestionDetailEdit = (EditText) findViewById(R.id.suggestion_detail_edittext);
        // The detail field allows several lines and sentence capitalisation and turns off keyboard
        // suggestions; the title field keeps the input type from its layout.
        suggestionDetailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        submitCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The whole reply body is read as a string and parsed as JSON; a malformed
                    // body or a missing status key throws and lands in the catch below.
                    String output = response.body().string();

                    JSONObject json = new JSONObject(output);
                    String status = json.getString("status");

                    // The comparison ignores case, so both "OK" and "ok" count as success.
                    if (status.equalsIgnoreCase("ok")) {

                        // SUGGESTION CREATED, SHOW A TOAST AND COME OUT
                        Toast.makeText(context, R.string.suggestion_created, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent) ;
                        finish();

                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_create_suggestion), Toast.LENGTH_SHORT);
                    }
                    // Reached after both status outcomes, so the send item's spinner is cleared
                    // whether or not the suggestion was accepted.
                    AppUtils.hideMenuProgress(sendItem);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.hideMenuProgress(sendItem);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base handler runs first; while it reports a retry, the spinner stays and no
                // error is shown, so the user sees only one outcome per send.
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                AppUtils.hideMenuProgress(sendItem);
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setting a result, so the calling screen receives the
        // default canceled result.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // Kept so the send path and the callback can swap this item for a progress indicator; it
        // stays null until the menu is built.
        sendItem = menu.findItem(R.id.send);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                // The keyboard is hidden for both fields before closing so it does not linger
                // after the screen goes away.
                AppUtils.hideKeyboard(inputMethodManager, suggestionTitleEdit);
                AppUtils.hideKeyboard(inputMethodManager, suggestionDetailEdit);
                finish();
                return true;
            case R.id.send :
                // Checks run in order and stop at the first failure: empty title, empty detail,
                // detail over 1000 characters after trimming, then no network. For example, a
                // 1001-character detail shows the long-detail toast and nothing is sent.
                if (suggestionTitleEdit.getText().toString().trim().equalsIgnoreCase(""))
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_add_title), Toast.LENGTH_SHORT);
                else if (suggestionDetailEdit.getText().toString().trim().equalsIgnoreCase(""))
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_add_detail), Toast.LENGTH_SHORT);
                else if (suggestionDetailEdit.getText().toString().trim().length()>1000)
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_long_detail), Toast.LENGTH_SHORT);
                else if (!AppUtils.isNetworkAvailable(context))
                    AppUtils.showNoInternetToast(context);
                else {
                    title= suggestionTitleEdit.getText().toString().trim();
                    detail = suggestionDetailEdit.getText().toString().trim();
                    // fetchPopupAd builds and sends the suggestion request from title and detail.
                    fetchPopupAd();
                }
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    private void fetchPopupAd() {
        // The keyboard is hidden and the send item shows progress before the body is built.
        hideKeyboard();
        AppUtils.showMenuProgress(sendItem);
        JSONObject json = new JSONObject();
        try {
            // Title and detail are sent under the keys subject and description.
            json.put("subject", title);
            json.put("description", detail);

            // The JSON text is encoded as UTF-8 bytes with a JSON media type; getBytes declares a
            // checked exception for unknown charsets, which is why this sits inside the try.
            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
            // The user's access token goes with the request, and the reply is handled by
            // submitCallback.
            ApiClient.getInstance().getApiService().postSuggestion(currentUser.token, body).enqueue(submitCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Runs a timed question session. onCreate binds the views through fetchPopupAd and reads the user
 * and category extras. dismissPopupAd then posts the answered questions' scores and the running
 * total, and loadQuestionsCallback receives the next batch. Questions are shown one at a time by
 * showNextQuestion. applyScore keeps totalScore equal to the sum of the per-question scores. When
 * no unanswered question is left, retryOrSubmit posts again, or shows an offline error. A
 * QuizTimer subclass and a progress animator count the session time down; they are paused in
 * onPause and resumed in onResume. Result JSON is shown through the two-step dialog in
 * showResultDialog.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.QuestionImageAdapter;
import com.brirotro.edu.adapter.ExamOptionAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ActionResult;
import com.brirotro.edu.beans.QuizResponse;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ArcProgressBar;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamPlayActivity extends BaseAppCompatActivity {

    private String userId;
    private View timerContainer;
    /**
     * Options of the current question, wrapped as ActionResult. success is true only for the
     * correct index, and errorCode marks the picked option.
     */
    private ArrayList<ActionResult> options;
    private RelativeLayout contentContainer;
    private TextView categoryNameText, questionText;
    private Button nextButton;
    private ImageView refreshImage;
    TextView countDownText;
    /**
     * Replaced on every startTimer call; the previous instance is reset first so that its
     * countdown stops firing.
     */
    private QuizTimer quizTimer;
    private ObjectAnimator timerAnimator;
    int defaultTimerColor, normalTimerColor;
    /**
     * Cleared when an option is clicked and set again in applyScore.
     */
    private boolean answered;
    int categoryId;
    int subCategoryId;
    String categoryTitle;
    String subCategoryTitle;
    View mainContainer;
    /**
     * The first unanswered question in quizData, or null once every question is answered.
     */
    QuizResponse.Question currentQuestion;
    RecyclerView optionsRecycler, imagesRecycler;
    QuestionImageAdapter imageAdapter;
    ExamOptionAdapter optionAdapter;
    ObjectAnimator progressAnimator;
    ArcProgressBar progressBar;
    /**
     * Holds the progress animator's play time captured in pauseTimer, which is time elapsed rather
     * than time left. resumeTimer seeks back to it.
     */
    long remainingTime;
    /**
     * Score being built for the current question. It is seeded from the question's weight in
     * showNextQuestion.
     */
    double score;

    /**
     * The latest batch from the server. dismissPopupAd reads its answered flags and scores when
     * building the next request.
     */
    List<QuizResponse.Question> questions = new ArrayList<>();
    /**
     * Sum of the scores of the answered questions. It is reset to zero on each load response and
     * sent as "total_score".
     */
    private double totalScore = 0;
    private List<QuizResponse.Attachment> questionImages;
    /**
     * Set when the progress animation ends, which marks the session time as used up so that
     * resumeTimer will not restart it.
     */
    private boolean timeUp = false;
    QuizResponse quizData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_play);
        // Created before the first request because showNextQuestion reads its question list.
        quizData = new QuizResponse();
        ApiClient.getInstance().createServiceWithInterceptor();
        // Binds every view field. It must run before categoryNameText is used below, or that call
        // would hit a null field.
        fetchPopupAd();
        normalTimerColor = getResources().getColor(R.color.quiz_half_passed_countdown_seconds_normal_color);
        userId = getIntent().getStringExtra("userID");
        // Missing titles default to empty. A subcategory is appended in parentheses only when
        // non-empty, so "Math" and "Easy" display as "Math(Easy)".
        categoryTitle = getIntent().hasExtra("categoryTitle") ? getIntent().getStringExtra("categoryTitle") : "";
        subCategoryTitle = getIntent().hasExtra("subCategoryTitle") ? getIntent().getStringExtra("subCategoryTitle") : "";
        if (!TextUtils.isEmpty(categoryTitle))
            categoryNameText.setText(categoryTitle + (!TextUtils.isEmpty(subCategoryTitle) ? "(" + subCategoryTitle + ")" : ""));
        // Bundle.getInt yields 0 for a missing key, so absent IDs are sent as 0.
        categoryId = getIntent().getExtras().getInt("categoryID");
        subCategoryId = getIntent().getExtras().getInt("subCategoryID");
        // On this first call no question is answered yet, so it posts an empty
        // "attempted_question" array with a total of 0 and loads the first batch.
        dismissPopupAd();
    }

    /**
     * Shakes the tapped view and then posts and reloads exactly as onCreate does.
     */
    public void onClickRefresh(View v) {
        ViewAnimationUtils2.shake(v);
        dismissPopupAd();
    }

    /**
     * Looks up the views and configures the two recyclers.
     */
    private void fetchPopupAd() {
        mainContainer = findViewById(R.id.exam_mainContainer);
        timerContainer = findViewById(R.id.containerTimer);
        countDownText = (TextView) findViewById(R.id.tvCountDown);
        // Captures the text colour from the layout so that QuizCountdownTimer can restore it
        // outside the final minutes.
        defaultTimerColor = countDownText.getTextColors().getDefaultColor();
        progressBar = (ArcProgressBar) findViewById(R.id.arcCountDownProgressBar);
        categoryNameText = (TextView) findViewById(R.id.exam_tvCategoryName);
        questionText = (TextView) findViewById(R.id.exam_tvQuestion);
        questionText.setMovementMethod(new ScrollingMovementMethod());
        nextButton = (Button) findViewById(R.id.exam_btnNext);
        optionsRecycler = (RecyclerView) findViewById(R.id.exam_rvOptions);
        optionsRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        imagesRecycler = (RecyclerView) findViewById(R.id.exam_rv_question_images);
        // Question images scroll horizontally, while the options list scrolls vertically.
        imagesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        refreshImage = (ImageView) findViewById(R.id.exam_ivRefresh);
        contentContainer = (RelativeLayout) findViewById(R.id.exam_contentContainer);
    }

    private void dismissPopupAd() {
        // When offline, nothing is sent and the current questions stay as they are.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        JSONObject jsonObject = new JSONObject();
        final RequestBody requestBody;
        try {
            JSONArray jsonArray = new JSONArray();

            // only answered questions are sent back
            for (QuizResponse.Question question : questions) {
                // Only answered questions are included. Each becomes a one-key object mapping the
                // question ID as a string to its score, for example {"12":1.0}.
                if (question.answered) {
                    JSONObject answer = new JSONObject();
                    answer.put(String.valueOf(question.getId()), question.score);
                    double score = question.score;
                    jsonArray.put(answer);
                }
            }

            jsonObject.put("module_id", categoryId);
            jsonObject.put("difficulty_id", subCategoryId);
            jsonObject.put("attempted_question", jsonArray);
            jsonObject.put("user_id", userId);
            jsonObject.put("total_score", totalScore);
            // The JSON text is encoded as UTF-8 bytes with an application/json media type.
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        // The dialog is shown before enqueueing; loadQuestionsCallback dismisses it on both
        // success and failure paths.
        progressDialog.show();
        ApiClient.getInstance().getApiService().getQuesForApp(currentUser.token, requestBody).enqueue(loadQuestionsCallback);
    }

    private ApiCallback<ResponseBody> submitResultCallback = new ApiCallback<ResponseBody>(progressDialog) {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                JSONObject apiResult = new JSONObject(response.body().string());
                progressDialog.dismiss();
                if ("mainbrand".equals("partnerbrand")) {

                    if (apiResult.getString("status").equalsIgnoreCase("ok") && apiResult.getBoolean("iscomplete")) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        JSONObject jsonObject = apiResult.getJSONObject("data");
                        final String totalScore = jsonObject.getString("total_score");
                        final String totalQuestion = jsonObject.getString("total_question");

                        View promptView = getLayoutInflater().inflate(R.layout.test_completed_result, null);
                        final AlertDialog dialog1 = new AlertDialog.Builder(ExamPlayActivity.this).setView(promptView).setCancelable(false).create();
                        ImageButton btn_close = (ImageButton) promptView.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                        TextView test_score_course = (TextView) promptView.findViewById(R.id.test_score_answer);
                        TextView score_course = (TextView) promptView.findViewById(R.id.total_question_answer);
                        test_score_course.setText(totalScore);
                        score_course.setText(totalQuestion);
                        dialog1.show();
                    }


                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the getSingleQuizScore reply sent by startQuiz. An "ok" status opens the result
     * dialog with the whole response; any other status toasts the server's "messages" text.
     */
    private Callback<ResponseBody> startQuizCallback = new ApiCallback<ResponseBody>(progressDialog) {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // The dialog is dismissed before parsing, so a malformed body does not leave it
                // showing; parse and I/O errors are only logged.
                progressDialog.dismiss();

                JSONObject apiResult = new JSONObject(response.body().string());
                if (apiResult.getString("status").equalsIgnoreCase("ok")) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    showResultDialog(apiResult);
                } else {
                    Toast.makeText(ExamPlayActivity.this, apiResult.getString("messages"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            super.onFailure(call, t);
        }
    };

    /**
     * Handles the question-load reply requested by dismissPopupAd. Any exception while reading or
     * parsing shows the parsing-error text in the question area.
     */
    private ApiCallback<ResponseBody> loadQuestionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // Cleared before parsing because the incoming batch replaces the questions whose
                // scores made up the old total.
                totalScore = 0;
                JSONObject jsonObject = new JSONObject(response.body().string());
                if ("mainbrand".equals("partnerbrand")) {

                    // A completed session stops the timer and goes straight to the result dialog.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok") && jsonObject.getBoolean("iscomplete")) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        pauseTimer();
                        showResultDialog(jsonObject);
                    } else {
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            refreshImage.setVisibility(View.GONE);
                            questions = new ArrayList<>();

                            // The "data" field holds a JSON array string that Gson maps to
                            // Question objects.
                            questions = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<QuizResponse.Question>>() {
                            }.getType());
                            // quizData is the source that showNextQuestion scans for unanswered
                            // questions.
                            quizData.setQuestions(questions);
                            if (questions.isEmpty()) {
                                pauseTimer();
                                showError(jsonObject.getString("messages"));
                            } else {
                                // "time" arrives as a string and is treated as minutes by
                                // startTimer; a non-numeric value throws and ends in the
                                // parsing-error message.
                                quizData.setTime(Integer.parseInt(jsonObject.getString("time")));
                                // The order is shuffled so that each batch is asked in a random
                                // order.
                                Collections.shuffle(questions);
                                // The timer is started before the first question is shown.
                                startTimer();
                                showNextQuestion();
                            }
                        } else {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            pauseTimer();
                            showError(jsonObject.getString("messages"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError(getString(R.string.toast_parsing_error));
            }
            // Runs after every outcome, including the exception path, so the dialog never stays
            // up.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            super.onFailure(call, t);
            if (isRetrying())
                return;
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // A network failure replaces the question text with the server-error message and shows
            // the refresh icon.
            showError(getString(R.string.server_error));
        }
    };

    /**
     * Hides the question content and shows a non-cancelable completion dialog. "View score" opens
     * a second dialog with "data.total_score" and "data.total_question". Closing that dialog sets
     * RESULT_OK and finishes. The dashboard button opens Dashboard and finishes instead.
     */
    private void showResultDialog(JSONObject jsonObject) {
        contentContainer.setVisibility(View.GONE);

        View promptView = getLayoutInflater().inflate(R.layout.test_completed, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(promptView).setCancelable(false).create();
        TextView btn_message = (TextView) promptView.findViewById(R.id.test_complete_message);
        btn_message.setText(R.string.test_complete);
        Button btn_score = (Button) promptView.findViewById(R.id.view_score_button);
        btn_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If "data" or either key is missing, both values stay null and the text views
                // show nothing.
                String totalScore = null, totalQuestion = null;
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    totalScore = jsonObject1.getString("total_score");
                    totalQuestion = jsonObject1.getString("total_question");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                View promptView = getLayoutInflater().inflate(R.layout.test_completed_result, null);
                final AlertDialog dialog1 = new AlertDialog.Builder(ExamPlayActivity.this).setView(promptView).setCancelable(false).create();
                ImageButton btn_close = (ImageButton) promptView.findViewById(R.id.btn_close);
                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog1.isShowing() && dialog1 != null)
                            dialog1.dismiss();
                        if (dialog.isShowing() && dialog != null)
                            dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                TextView test_score_course = (TextView) promptView.findViewById(R.id.test_score_answer);
                TextView score_course = (TextView) promptView.findViewById(R.id.total_question_answer);
                test_score_course.setText(totalScore);
                score_course.setText(totalQuestion);
                dialog1.show();

            }
        });
        Button btn_dash = (Button) promptView.findViewById(R.id.goto_dashboard_button);
        btn_dash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing() && dialog != null)
                    dialog.dismiss();
                Intent i = new Intent(ExamPlayActivity.this, Dashboard.class);
                startActivity(i);
                finish();
            }
        });
        // A transparent window background lets the inflated layout's own background define the
        // dialog's shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

    }

    /**
     * A null or empty message falls back to the built-in out-of-questions text. The options
     * adapter is removed so no stale choices stay clickable.
     */
    private void showError(String message) {
        questionText.setText(TextUtils.isEmpty(message) ? "Oops!\nYou're running out of new Questions, please try to connect to internet to fetch some" : message);
        ViewAnimationUtils2.fadeIn(questionText);
        refreshImage.setVisibility(View.VISIBLE);
        ViewAnimationUtils2.shake(refreshImage);
        imagesRecycler.setVisibility(View.GONE);
        optionsRecycler.setAdapter(null);
    }

    public void onClickNext(View view) {
        showNextQuestion();
    }

    /**
     * Called when no unanswered question is left. Online, it posts the scores and loads more;
     * offline, it shows the default error.
     */
    private void retryOrSubmit() {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            dismissPopupAd();
        } else {
            showError(null);
        }
    }

    /**
     * Shows the first unanswered question from quizData, rebuilds the option and image adapters
     * for it, and wires option clicks to scoring.
     */
    final void showNextQuestion() {
        // Next stays disabled until applyScore records an answer for this question.
        nextButton.setEnabled(false);
        if (timerAnimator != null && timerAnimator.isRunning())
            timerAnimator.setCurrentPlayTime(0);

        currentQuestion = null;

        // A linear scan in list order, so with shuffled questions the next one is simply the first
        // left unanswered.
        for (QuizResponse.Question question : quizData.getQuestions()) {
            if (!question.answered) {
                currentQuestion = question;
                break;
            }
        }

        if (currentQuestion == null) {
            retryOrSubmit();
            return;
        }

        List<String> optionStrings = currentQuestion.getOptions();
        options = new ArrayList<>();
        for (int i = 0; i < optionStrings.size(); i++) {
            // Only the option whose index equals getCorrectOption is marked successful; for
            // example, a correct option of 2 marks the third entry.
            options.add(new ActionResult(optionStrings.get(i), i == currentQuestion.getCorrectOption()));
        }

        questionImages = currentQuestion.getAttachments();
        imageAdapter = new QuestionImageAdapter(this, currentQuestion.getAttachments(),
                new QuestionImageAdapter.OnImageClickListener() {
                    @Override
                    public void onImageClick(QuizResponse.Attachment image, int position) {
                        Intent i = new Intent(ExamPlayActivity.this, ExamQuestionImageActivity.class);
                        // The full image URL is the API host plus "/" plus the attachment path,
                        // which is passed to the image viewer.
                        i.putExtra("url", ApiClient.host("https://api.example") + "/" + questionImages.get(position).getPath());
                        startActivity(i);
                    }
                });
        imagesRecycler.setAdapter(imageAdapter);

        // The question's weight is the starting value that a correct click adds 1 to.
        score = currentQuestion.weight;
        optionAdapter = new ExamOptionAdapter(this,
                options, new ExamOptionAdapter.OnOptionClickListener() {
            @Override
            public void onOptionClick(ActionResult option, int position, View itemView) {
                // An option already marked with a non-zero errorCode is ignored, so repeat taps on
                // a chosen option do nothing.
                if (option.errorCode != 0)
                    return;
                ((CardView) itemView).setCardBackgroundColor(getResources().getColor(R.color.purple));
                answered = false;
                if ("mainbrand".equalsIgnoreCase("partnerbrand")) {
                    for (ActionResult option1 : options) {
                        option1.errorCode = 0;
                    }

                    // Every option's mark is cleared first so that only the latest pick keeps
                    // errorCode 1.
                    option.errorCode = 1;
                    if (option.success) {
                        score += 1;
                        applyScore();
                    } else {
                        score = 0;
                        applyScore();
                    }
                    // The flag is set after applyScore, so on the first answer applyScore finds it
                    // false and subtracts nothing.
                    currentQuestion.answered = true;
                    Log.d("ExamPlayActivity", "SCORE is::: " + score);
                    optionAdapter.notifyDataSetChanged();
                }
            }
        });

        optionsRecycler.setAdapter(optionAdapter);
        optionsRecycler.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the entry animation runs only on the first draw
                // after the adapter changes.
                optionsRecycler.getViewTreeObserver().removeOnPreDrawListener(this);

                // slide the options in one after another
                for (int i = 0; i < optionsRecycler.getChildCount(); i++) {
                    View v = optionsRecycler.getChildAt(i);
                    v.setAlpha(0.0f);

                    // Each row starts one row-width to the right, fully transparent, and starts 70
                    // ms after the previous one, so the third row begins after 140 ms.
                    v.setTranslationX(v.getWidth());
                    v.animate().alpha(1.0f)
                            .setDuration(300).translationX(0)
                            .setStartDelay(i * 70)
                            .start();
                }

                // Returning true lets the current frame draw with the starting offsets applied.
                return true;
            }
        });
        questionText.setText(currentQuestion.getQuestion());
        ViewAnimationUtils2.animateIn(questionText);
    }

    /**
     * Countdown timer that can be stopped and started again from the remaining time.
     */
    public abstract class QuizTimer {
        /**
         * totalTime and interval come from the constructor, and remaining starts equal to
         * totalTime.
         */
        long totalTime = 0;
        long interval = 0;
        /**
         * Time left, used as the duration of the next CountDownTimer that createTimer builds.
         */
        long remaining = 0;
        CountDownTimer countDownTimer = null;
        /**
         * Starts true so that the first start() call creates and runs a timer.
         */
        boolean stopped = true;
        /**
         * Elapsed-realtime stamp of the last start or tick, which stop uses to work out the time
         * used since then.
         */
        long tickTime = 0;

        public QuizTimer(long totalTime, long interval) {
            this.totalTime = totalTime;
            this.interval = interval;
            this.remaining = totalTime;
        }

        /**
         * A fresh CountDownTimer is built on every start because its duration is fixed at
         * construction and must begin from the current remaining time.
         */
        private void createTimer() {
            countDownTimer = new CountDownTimer(remaining, interval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remaining = millisUntilFinished;
                    tickTime = SystemClock.elapsedRealtime();
                    // Records progress, then forwards the tick to the subclass.
                    QuizTimer.this.onTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    QuizTimer.this.onFinish();
                }
            };
        }

        public abstract void onTick(long millisUntilFinished);

        public abstract void onFinish();

        public final void reset() {
            if (countDownTimer != null)
                countDownTimer.cancel();
            // Cancels any running countdown and sets remaining to 0.
            remaining = 0;
        }

        /**
         * Does nothing while already running, so repeated calls from resumeTimer cannot start two
         * countdowns.
         */
        public final synchronized QuizTimer start() {
            if (stopped) {
                createTimer();
                tickTime = SystemClock.elapsedRealtime();
                countDownTimer.start();
                stopped = false;
            }
            return this;
        }

        /**
         * Stop keeps the remaining time, so the next start goes on from the same point.
         */
        void stop() throws IllegalStateException {
            if (!stopped) {
                countDownTimer.cancel();
                // Subtracts the time since the last tick, clamped at zero. For example, remaining
                // 600000 ms at the last tick and a stop 20000 ms later leaves 580000 ms.
                remaining = Math.max(0, remaining - (SystemClock.elapsedRealtime() - tickTime));
            }
            // Set even when the timer was already stopped.
            stopped = true;
        }
    }

    private void applyScore() {
        answered = true;
        // With no current question there is nothing to score, so it moves on to posting or to the
        // offline error.
        if (currentQuestion == null) {
            retryOrSubmit();
            return;
        }
        // Each question counts in the total once; answering it again replaces its earlier score.
        if (currentQuestion.answered)
            totalScore -= currentQuestion.score;
        // Example: a question first scored 1 and then re-answered with 0 first has 1 subtracted
        // from the total and then 0 added.
        currentQuestion.score = score;
        totalScore += currentQuestion.score;
        // Recording an answer is the only step shown that enables Next.
        nextButton.setEnabled(true);
    }

    /**
     * Shows the timer, then runs two countdowns over quizData's minutes: an arc animation and a
     * QuizCountdownTimer.
     */
    private void startTimer() {
        timerContainer.setVisibility(View.VISIBLE);
        quizData.setTime(quizData.getTime());
        // The arc always uses a fixed scale of 60000 and animates it to 0. Only the duration
        // depends on the time, so 30 minutes gives 1800000 ms.
        progressBar.setMax(60000);
        progressBar.setProgress(60000);
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0);
        progressAnimator.setDuration(quizData.getTime() * 60 * 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                timeUp = true;
            }
        });

        progressAnimator.start();
        // The old timer is reset so that its callbacks stop before it is replaced.
        if (quizTimer != null)
            quizTimer.reset();
        // The one-minute interval means onTick fires about once per minute, matching the
        // whole-minute display.
        quizTimer = new QuizCountdownTimer(this, quizData.getTime() * 60 * 1000, 60 * 1000);
        quizTimer.start();
    }

    /**
     * Posts "quiz_id" and "difficulty_id" to getSingleQuizScore; startQuizCallback handles the
     * reply. Offline, it only shows a toast.
     */
    final void startQuiz() {
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        final RequestBody requestBody;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("quiz_id", categoryId);
            jsonObject.put("difficulty_id", subCategoryId);
            requestBody = RequestBody.create(MediaType.parse("application/json"),
                    jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getSingleQuizScore(currentUser.token, requestBody).enqueue(startQuizCallback);
    }

    private void pauseTimer() {
        if (quizTimer != null && !quizTimer.stopped) {
            quizTimer.stop();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // Saves how far the arc animation has played so that resumeTimer can seek back to it.
            remainingTime = progressAnimator.getCurrentPlayTime();
            progressAnimator.cancel();
            // Animator.cancel also calls onAnimationEnd, which sets timeUp. Clearing it afterwards
            // stops a pause from being treated as the end of the time.
            timeUp = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing with the activity keeps the countdown from running while the screen is not
        // visible.
        pauseTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTimer();
    }

    /**
     * Restarts only what pauseTimer stopped. The arc resumes only when the time has not run out.
     */
    private void resumeTimer() {
        if (quizTimer != null && quizTimer.stopped) {
            quizTimer.start();
        }

        if (progressAnimator != null && !progressAnimator.isRunning() && !timeUp) {
            // The animator seeks to the saved play time and is then started again.
            progressAnimator.setCurrentPlayTime(remainingTime);
            progressAnimator.start();
        }
    }
}

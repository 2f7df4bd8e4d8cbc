/*
 * Runs a timed multiple-choice quiz screen. In normal mode, loadQuestions reads the unplayed
 * questions for one sub-category from the local database. showNextQuestion shows one question at a
 * time with a countdown and a draining arc, option clicks score it, and onQuestionAnswered saves
 * the result. When no unplayed questions are left, submitAttemptsAndFetch posts the attempted
 * questions with their scores, and fetchCallback stores the new batch the server returns and
 * restarts the flow. In trial mode nothing is stored locally: a sample quiz is fetched and played
 * from memory. pauseTimers and resumeTimers keep the countdown and the arc in step across answers
 * and activity pause and resume.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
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
import com.brirotro.edu.adapter.QuizOptionAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ActionResult;
import com.brirotro.edu.beans.QuizQuestion;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ArcProgressBar;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizPlayActivity extends BaseAppCompatActivity
{
	View mainContainer;
	private TextView categoryNameView;
	private TextView scoreBoardView;
	private View timerContainer;
	private TextView questionView;
	private Button nextButton;
	RecyclerView optionsList;
	TextView countDownView;
	ArcProgressBar progressBar;
	private ImageView refreshView;

	private SchoolDataAccess dbHelper;
	/**
	 * Set once in onCreate from the "freeTrial" extra. When true, dbHelper is never created, so
	 * every database call below is guarded by this flag.
	 */
	private boolean freeTrial = false;

	/**
	 * The question on screen, or null before the first question and after the list runs out.
	 */
	QuizQuestion currentQuestion;
	/**
	 * Questions in play: read from the database in normal mode, parsed straight from the server
	 * reply in trial mode.
	 */
	List<QuizQuestion> questions;
	/**
	 * One ActionResult per choice of currentQuestion. Its success flag marks the correct choice,
	 * and errorCode 1 marks a choice already picked or revealed.
	 */
	private List<ActionResult> options;

	/*Current score*/
	double currentScore;

	/**
	 * True once the current question is finished. It blocks further option clicks and stops
	 * resumeTimers from restarting the countdown.
	 */
	private boolean answered = false;

	private ObjectAnimator nextButtonBlink;
	private CountDownController countDownController;
	int defaultCountDownColor;
	int countDownNormalColor;
	private RelativeLayout contentLayout;

	String categoryTitle;
	String subCategoryTitle;
	int moduleDbId;
	int subCategoryDbId;
	private String userId;
	int categoryId;
	int subCategoryId;

	/**
	 * Wrong picks on the current question; it is reset in showNextQuestion.
	 */
	private int wrongCount = 0;

	/**
	 * Questions reported in the latest submission, rebuilt on each submit so fetchCallback can
	 * mark them as sent.
	 */
	List<QuizQuestion> attemptedQuestions;

	/**
	 * Set when the arc animation ends on its own, so that resumeTimers does not replay a finished
	 * arc.
	 */
	private boolean timerFinished = false;


	/**
	 * Hides the question area and the timer, then shows a non-cancelable dialog. From it the user
	 * either submits the result or goes to Dashboard and closes this screen.
	 */
	private void showTestCompleted(String message) {

		contentLayout.setVisibility(View.GONE);
		timerContainer.setVisibility(View.GONE);

		View dialog = getLayoutInflater().inflate(R.layout.test_completed, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialog).setCancelable(false).create();
		TextView textView = (TextView) dialog.findViewById(R.id.test_complete_message);
		textView.setText(message);
		Button viewScoreButton = (Button) dialog.findViewById(R.id.view_score_button);
		viewScoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				submitTestResult();
			}
		});

		Button gotoDashboardButton = (Button) dialog.findViewById(R.id.goto_dashboard_button);
		gotoDashboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(QuizPlayActivity.this, Dashboard.class);
				QuizPlayActivity.this.startActivity(intent);
				QuizPlayActivity.this.finish();
			}
		});
		alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		alertDialog.show();
	}

	/**
	 * Callback for the score submission made from the completion dialog. It reads the reply body
	 * as JSON, and a JSON or read error is only printed.
	 */
	private ApiCallback<ResponseBody> submitCallback = new ApiCallback<ResponseBody>(progressDialog) 
	{
		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
		{
			try
			{
				JSONObject jObject = new JSONObject(response.body().string());

				if("edulive".equals("creatingimpact")) {

					if (jObject.getString("status").equalsIgnoreCase("ok") && jObject.getString("messages").equalsIgnoreCase("Test Completed.")) {

						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						JSONObject data = jObject.getJSONObject("data");
						String totalScore = data.getString("total_score");
						String totalQuestion = data.getString("total_question");
						View dialogLayout = getLayoutInflater().inflate(R.layout.test_completed_result, null);
						final AlertDialog alertDialog = new AlertDialog.Builder(QuizPlayActivity.this).setView(dialogLayout).setCancelable(false).create();
						ImageButton dismissButton = (ImageButton) dialogLayout.findViewById(R.id.btn_close);
						dismissButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						});
						TextView totalScoreValue = (TextView) dialogLayout.findViewById(R.id.test_score_answer);
						totalScoreValue.setText(totalScore);
						TextView totalQuestionValue = (TextView) dialogLayout.findViewById(R.id.total_question_answer);
						totalQuestionValue.setText(totalQuestion);
						alertDialog.show();

					}
				}
				
			}
			catch (JSONException | IOException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Callback for both question fetches, used by submitAttemptsAndFetch and by the trial fetch in
	 * submitTestResult.
	 */
	private ApiCallback<ResponseBody> fetchCallback = new ApiCallback<ResponseBody>(progressDialog) 
	{
		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
		{
			try
			{
				JSONObject jObject = new JSONObject(response.body().string());


				if("edulive".equals("creatingimpact")){

					if (jObject.getString("status").equalsIgnoreCase("ok") && jObject.getString("messages").equalsIgnoreCase("Test Completed.")) {

						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						showTestCompleted(jObject.getString("messages"));
					}else {

						if (!jObject.getString("status").equalsIgnoreCase("ok")) {
							if(progressDialog.isShowing()){
								progressDialog.dismiss();
							}
							showMessage(jObject.getString("messages"));
							return;
						}

						for (QuizQuestion question : attemptedQuestions)
							question.attempts = 1;

						if (!freeTrial)
							dbHelper.saveQuizQuestions(subCategoryDbId, attemptedQuestions);

						refreshView.setVisibility(View.GONE);

						questions = new ArrayList<>();
						questions = new Gson().fromJson(jObject.getString("data"), new TypeToken<List<QuizQuestion>>() {
						}.getType());

						if (!freeTrial)
							dbHelper.saveQuizQuestions(subCategoryDbId, questions);

						if (questions.isEmpty()) {
							showMessage(jObject.getString("messages"));
						} else {
							if (!freeTrial)
								loadQuestions();
							else {
								Collections.shuffle(questions);
								timerContainer.setVisibility(View.VISIBLE);
								showNextQuestion();
							}
						}
					}
				}else{

					// A status other than "ok" shows the server's message and returns early, after
					// dismissing the dialog itself, because the return skips the dismissal at the
					// end.
					if (!jObject.getString("status").equalsIgnoreCase("ok"))
					{

						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						showMessage(jObject.getString("messages"));
						return;
					}

					// Setting attempts to 1 moves the reported questions out of both CODE_NEW (0)
					// and CODE_ATTEMPTED (-1), the two codes this class queries by. They are then
					// neither sent again nor offered again.
					for(QuizQuestion question : attemptedQuestions)
						question.attempts = 1;

					if(!freeTrial)
						dbHelper.saveQuizQuestions(subCategoryDbId, attemptedQuestions);

					refreshView.setVisibility(View.GONE);

					questions = new ArrayList<>();
					// The "data" field holds the new question list as a JSON string, which Gson
					// maps to QuizQuestion objects.
					questions = new Gson().fromJson(jObject.getString("data"), new TypeToken<List<QuizQuestion>>() {}.getType());

					if(!freeTrial)
						dbHelper.saveQuizQuestions(subCategoryDbId, questions);

					if (questions.isEmpty()) {
						showMessage(jObject.getString("messages"));
					} else{
						// Normal mode saves the new batch first and then reloads it through
						// loadQuestions, which reads it back by CODE_NEW. Trial mode plays the
						// parsed list directly.
						if (!freeTrial)
							loadQuestions();
						else
						{
							Collections.shuffle(questions);
							timerContainer.setVisibility(View.VISIBLE);
							showNextQuestion();
						}
					}
				}


			}
			catch (Exception e)
			{
				// Any failure while handling the reply, including a missing field or a null body,
				// shows the parsing-error text in place of the question.
				e.printStackTrace();
				showMessage(getString(R.string.toast_parsing_error));
			}
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}


		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t)
		{
			super.onFailure(call, t);

			// While the base callback reports a retry in progress, the dialog stays up and no
			// error is shown yet.
			if (isRetrying())
				return;
			
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			showMessage(getString(R.string.server_error));
		}
	};

	/**
	 * Builds the same payload as submitAttemptsAndFetch but posts it to the score-status endpoint
	 * with submitCallback. In trial mode it fetches a fresh sample quiz instead.
	 */
	private void submitTestResult()
	{
		if(!AppUtils.isNetworkAvailable(this))
		{
			AppUtils.showNoInternetToast(getApplicationContext());
			return;
		}
		
		JSONObject jPostData;
		RequestBody requestBody;
		
		try
		{
			jPostData = new JSONObject();
			attemptedQuestions = new ArrayList<>();

			if(!freeTrial)
				attemptedQuestions = dbHelper.getQuizQuestions(subCategoryDbId, CODE_ATTEMPTED);

			JSONArray questionsAttempted = new JSONArray();
			double totalScore = 0.0;
			// Each attempted question becomes a one-entry object mapping its id to the score it
			// earned, and those scores are summed. For example, scores 1.0 and 0.25 give a
			// total_score of 1.25.
			for(QuizQuestion question : attemptedQuestions)
			{
				JSONObject jAttemptedQuestion = new JSONObject();
				jAttemptedQuestion.put(String.valueOf(question.id), question.penalty);
				totalScore = totalScore + question.penalty;
				questionsAttempted.put(jAttemptedQuestion);
			}
			if(!freeTrial){
				jPostData.put("module_id", categoryId);
				jPostData.put("difficulty_id", subCategoryId);
				jPostData.put("attempted_question", questionsAttempted);
				jPostData.put("user_id", userId);
				jPostData.put("total_score", totalScore);
				}

			requestBody = RequestBody.create(MediaType.parse("application/json"), jPostData.toString().getBytes("UTF-8"));
		}
		catch (JSONException | UnsupportedEncodingException e)
		{
			Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}

		progressDialog.show();
		
		if(!freeTrial){
			ApiClient.getInstance().getApiService().quizScoreStatus(currentUser.token, requestBody).enqueue(submitCallback);
		}
		else
			ApiClient.getInstance().getApiService().getSampleQuiz().enqueue(fetchCallback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_play);

		// Normal mode cannot run without the category, sub-category and user extras, so it closes
		// early if any is missing. Trial mode needs none of them.
		freeTrial = getIntent().getBooleanExtra("freeTrial", false);

		if(!freeTrial && (!getIntent().hasExtra("categoryID") || !getIntent().hasExtra("subCategoryID") || !getIntent().hasExtra("userID")))
		{
			Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		ApiClient.getInstance().createServiceWithInterceptor();

		initViews();
		
		countDownNormalColor = getResources().getColor(R.color.quiz_half_passed_countdown_seconds_normal_color);

		// Reused shake for wrong picks: it swings translationX through shrinking offsets over 600
		// ms and ends back at 0.
		selectionAnimator = new ObjectAnimator();
		selectionAnimator.setPropertyName("translationX");
		selectionAnimator.setFloatValues(0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
		selectionAnimator.setDuration(600);

		userId = getIntent().getStringExtra("userID");

		categoryTitle = (getIntent().hasExtra("categoryTitle") ? getIntent().getStringExtra("categoryTitle") : "");
		subCategoryTitle = (getIntent().hasExtra("subCategoryTitle") ? getIntent().getStringExtra("subCategoryTitle") : "");
		if(!TextUtils.isEmpty(categoryTitle))
			categoryNameView.setText(categoryTitle + (!TextUtils.isEmpty(subCategoryTitle) ? "(" + subCategoryTitle + ")" : ""));

		if(!freeTrial)
		{
			dbHelper = new SchoolDataAccess(getApplicationContext());

			/*Look up the local database IDs for the category and sub category*/
			categoryId = getIntent().getExtras().getInt("categoryID");
			moduleDbId = dbHelper.getQuizCategoryId(categoryId, Integer.parseInt(userId));

			subCategoryId = getIntent().getExtras().getInt("subCategoryID");
			subCategoryDbId = dbHelper.getQuizSubCategoryId(moduleDbId, subCategoryId);

			loadQuestions();
		}
		else
		{
			categoryNameView.setText("Quiz Trial");
			findViewById(R.id.tvScoreText).setVisibility(View.GONE);
			scoreBoardView.setVisibility(View.GONE);
			submitAttemptsAndFetch();
		}
	}

	/**
	 * Binds the views and records the countdown text's default colour, which onTick restores above
	 * 11 seconds. It also starts the fading background animation, which requires the container
	 * background to be an AnimationDrawable.
	 */
	private void initViews() {

		mainContainer = findViewById(R.id.mainContainer);
		categoryNameView = (TextView) findViewById(R.id.tvCategoryName);
		scoreBoardView = (TextView) findViewById(R.id.tvScoreBoard);
		timerContainer = findViewById(R.id.containerTimer);
		questionView = (TextView) findViewById(R.id.tvQuestion);
		questionView.setMovementMethod(new ScrollingMovementMethod());
		nextButton = (Button) findViewById(R.id.btnNext);
		optionsList = (RecyclerView) findViewById(R.id.rvOptions);
		optionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		countDownView = (TextView) findViewById(R.id.tvCountDown);
		defaultCountDownColor = countDownView.getTextColors().getDefaultColor();
		progressBar = (ArcProgressBar) findViewById(R.id.arcCountDownProgressBar);
		refreshView = (ImageView) findViewById(R.id.ivRefresh);

		AnimationDrawable animationDrawable = (AnimationDrawable) mainContainer.getBackground();
		animationDrawable.setEnterFadeDuration(2000);
		animationDrawable.setExitFadeDuration(4000);
		animationDrawable.start();

	}

	/**
	 * Reports attempted questions and asks for new ones. In normal mode it posts module and
	 * difficulty ids, the user id, each attempted question's score and their sum. In trial mode
	 * the body stays an empty object and the sample endpoint is called without it.
	 */
	private void submitAttemptsAndFetch()
	{
		if(!AppUtils.isNetworkAvailable(this))
		{
			AppUtils.showNoInternetToast(getApplicationContext());
			return;
		}
		
		JSONObject jPostData;
		RequestBody requestBody;
		
		try
		{
			jPostData = new JSONObject();
			attemptedQuestions = new ArrayList<>();

			if(!freeTrial)
				attemptedQuestions = dbHelper.getQuizQuestions(subCategoryDbId, CODE_ATTEMPTED);

			JSONArray questionsAttempted = new JSONArray();
			double totalScore = 0.0;
			for(QuizQuestion question : attemptedQuestions)
			{
				JSONObject jAttemptedQuestion = new JSONObject();
				jAttemptedQuestion.put(String.valueOf(question.id), question.penalty);
				totalScore = totalScore + question.penalty;
				questionsAttempted.put(jAttemptedQuestion);
			}
			if(!freeTrial){
				jPostData.put("module_id", categoryId);
				jPostData.put("difficulty_id", subCategoryId);
				jPostData.put("attempted_question", questionsAttempted);
				jPostData.put("user_id", userId);
				jPostData.put("total_score", totalScore);
				}

			requestBody = RequestBody.create(MediaType.parse("application/json"), jPostData.toString().getBytes("UTF-8"));
		}
		catch (JSONException | UnsupportedEncodingException e)
		{
			Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}

		progressDialog.show();
		
		if(!freeTrial){
			ApiClient.getInstance().getApiService().getQuesForApp(currentUser.token, requestBody).enqueue(fetchCallback);
		}
		else
			ApiClient.getInstance().getApiService().getSampleQuiz().enqueue(fetchCallback);
	}
	
	/**
	 * Plays the locally stored questions that are still CODE_NEW, in shuffled order. If there are
	 * none, it fetches more when online and otherwise shows the offline message.
	 */
	private void loadQuestions()
	{
		updateScoreBoard();

		questions = dbHelper.getQuizQuestions(subCategoryDbId, CODE_NEW);
		if(questions.isEmpty())
		{
			if(!AppUtils.isNetworkAvailable(QuizPlayActivity.this))
				showMessage(null);
			else
				submitAttemptsAndFetch();
			
			return;
		}
		
		Collections.shuffle(questions);
		
		timerContainer.setVisibility(View.VISIBLE);
		
		showNextQuestion();
	}
	
	/**
	 * A null or empty message falls back to the built-in text about running out of questions. The
	 * options are cleared and the timer is hidden with INVISIBLE, so it keeps its layout space,
	 * and the refresh icon is shown to invite a retry.
	 */
	private void showMessage(String message)
	{
		questionView.setText(TextUtils.isEmpty(message) ? "Oops!\n" +
				"You're running out of new Questions, please try to connect to internet to fetch some" : message);
		ViewAnimationUtils2.fadeIn(questionView);
		refreshView.setVisibility(View.VISIBLE);
		ViewAnimationUtils2.shake(refreshView);
		optionsList.setAdapter(null);
		timerContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the sub-category's stored score with two decimals, using an English locale so the
	 * decimal mark is always a dot.
	 */
	private void updateScoreBoard()
	{
		if(!"edulive".equals("creatingimpact")) {
			scoreBoardView.setText(String.format(Locale.ENGLISH, "%.2f",
					dbHelper.getQuizSubCategoryScore(subCategoryDbId)));
		}else{
			findViewById(R.id.tvScoreText).setVisibility(View.GONE);
			scoreBoardView.setVisibility(View.GONE);
		}
	}

	QuizOptionAdapter optionsAdapter;
	ObjectAnimator selectionAnimator;
	ObjectAnimator timerAnimator;
	/**
	 * Arc animation position saved by pauseTimers, where resumeTimers restarts it.
	 */
	long pausedPlayTime;

	/**
	 * Picks the first question in list order whose attempts is still CODE_NEW. The list was
	 * shuffled when it was loaded, so the order is random but stays fixed during play.
	 */
	final void showNextQuestion()
	{
		nextButton.setEnabled(false);
		if(nextButtonBlink != null && nextButtonBlink.isRunning())
			nextButtonBlink.setCurrentPlayTime(0);

		currentQuestion = null;

		for(QuizQuestion question : questions) {
			if (question.attempts == QuizPlayActivity.CODE_NEW) {
				currentQuestion = question;
				break;
			}
		}
		
		if(currentQuestion == null)
		{
			onOutOfQuestions();
			return;
		}

		List<String> choices = currentQuestion.options;
		// A question with no choices cannot be played. It is marked attempted, saved, and skipped
		// by recursing to the next question.
		if(choices == null || choices.isEmpty())
		{
			currentQuestion.attempts = CODE_ATTEMPTED;
			if(!freeTrial)
				dbHelper.saveQuizQuestions(subCategoryDbId, Collections.singletonList(currentQuestion));
			showNextQuestion();	
			return;
		}
		
		options = new ArrayList<>();
		for(int i = 0; i < choices.size(); i++)
			options.add(new ActionResult(choices.get(i), i == currentQuestion.correctOption));

		if("edulive".equals("creatingimpact")) {
			timerContainer.setVisibility(View.GONE);
		}else{
			timerContainer.setVisibility(View.VISIBLE);
			startCountDown();
		}

		// The question starts worth its full marks, and each wrong pick lowers this value before
		// onQuestionAnswered stores it as the penalty.
		currentScore = currentQuestion.marks;

		answered = false;
		wrongCount = 0;

		optionsAdapter = new QuizOptionAdapter(getApplicationContext(), options, new QuizOptionAdapter.QuizOptionListener()
		{
			@Override
			public void onOptionClick(ActionResult actionResult, int position, View view)
			{
				// Clicks on a choice already picked or revealed, or after the question is
				// finished, are ignored.
				if(actionResult.errorCode != 0 || answered)
					return;


				if("edulive".equalsIgnoreCase("creatingimpact")){
					((CardView)view).setCardBackgroundColor(getResources().getColor(R.color.purple));
					if(actionResult.success){
						actionResult.errorCode = 1;
						pauseTimers();
						onQuestionAnswered();
					}else{
						actionResult.errorCode = 0;
						currentScore = 0.0;
						onQuestionAnswered();
						pauseTimers();
						nextButton.setEnabled(true);
					}
				}else {

					// Marks this choice as used so a second click on it does nothing, whether
					// right or wrong.
					actionResult.errorCode = 1;


					((CardView) view).setCardBackgroundColor(getResources().getColor(actionResult.success ?
							R.color.quiz_selection_right_option : R.color.quiz_selection_wrong_option));

					if (actionResult.success) {
						pauseTimers();
						onQuestionAnswered();
					} else {
						wrongCount++;

						// Each wrong pick halves the score, and reaching 1/2^(n-1) for n choices
						// drops it to zero. With marks 1 and 4 choices, picks go 0.5, 0.25, then
						// 0.125, which equals 1/8 and becomes 0. A right pick after two wrong ones
						// keeps 0.25.
						currentScore = currentScore / 2;
						if (currentScore == 1.0 / Math.pow(2, options.size() - 1))
							currentScore = 0;

						if (selectionAnimator.isRunning())
							selectionAnimator.setCurrentPlayTime(0);
						selectionAnimator.setTarget(view);
						selectionAnimator.start();

						if ("edulive".equals("munimji")) {
							if (wrongCount == options.size() - 1 || wrongCount == 2) {
								if (wrongCount == 2)
									currentScore = 0;
								pauseTimers();
								highlightCorrectOption();
								onQuestionAnswered();
							}
						} else if ("edulive".equals("creatingimpact")) {
							pauseTimers();
						} else if (wrongCount == options.size() - 1) {
							pauseTimers();
							highlightCorrectOption();
							onQuestionAnswered();
						}
					}
				}
			}
		});

		optionsList.setAdapter(optionsAdapter);
		// Runs once after the new options are laid out, then removes itself. Each row fades in
		// from one row-width to the right, 70 ms after the previous row, so the fourth row starts
		// at 210 ms.
		optionsList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				optionsList.getViewTreeObserver().removeOnPreDrawListener(this);
				for (int i = 0; i < optionsList.getChildCount(); i++) {
					View v = optionsList.getChildAt(i);
					v.setAlpha(0f);
					v.setTranslationX(v.getWidth());
					v.animate()
							.alpha(1f)
							.setDuration(QuizPlayActivity.OPTION_TRANSITION_DURATION)
							.translationX(0)
							.setStartDelay(i * 70)
							.start();
				}
				return true;
			}
		});

		questionView.setText(currentQuestion.question);
		ViewAnimationUtils2.animateIn(questionView);
	}
	
	/**
	 * Stores the earned score as the question's penalty, marks it CODE_ATTEMPTED and, in normal
	 * mode, saves it and refreshes the score board. The blinking Next button then lets the user
	 * move on.
	 */
	final void onQuestionAnswered()
	{
		answered = true;

		if(currentQuestion == null) {
			onOutOfQuestions();
			return;
		}
		
		currentQuestion.penalty = currentScore;
		currentQuestion.attempts = CODE_ATTEMPTED;
		if(!freeTrial) {
			dbHelper.saveQuizQuestions(subCategoryDbId, Collections.singletonList(currentQuestion));
			updateScoreBoard();
		}
		
		nextButton.setEnabled(true);
		nextButtonBlink = ViewAnimationUtils2.blink(nextButton);
	}
	
	/**
	 * Starts two timers for one question. The arc animates from 10000 to 0 linearly over the time
	 * limit, and a CountDownController updates the seconds text and ends the question. Both use
	 * the limit after one second is added to the question's own timeLimit field, so a 30 s limit
	 * becomes 31000 ms.
	 */
	private void startCountDown()
	{
		timerContainer.setVisibility(View.VISIBLE);
		
		currentQuestion.timeLimit += 1;
		progressBar.setMax(10000);
		progressBar.setProgress(10000);
		
		timerAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0);
		timerAnimator.setDuration(currentQuestion.timeLimit * 1000);
		timerAnimator.setInterpolator(new LinearInterpolator());
		timerAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				timerFinished = true;
			}
		});
		timerAnimator.start();
		
		// The previous question's countdown must be stopped first, or its onFinish would mark the
		// new question answered.
		if(countDownController != null)
			countDownController.cancelTimer();
		
		countDownController = new CountDownController(currentQuestion.timeLimit * 1000, 1000)
		{
			ObjectAnimator blinkAnimator;

			@Override
            public void onTick(long millisUntilFinished)
            {
				// At 11 s left or less the text turns the warning colour and blinks. The blink
				// animator is rebuilt on every tick after the previous one is cancelled, and the
				// last one is stopped in onFinish.
				if(millisUntilFinished <= 11*1000) {
					countDownView.setTextColor(countDownNormalColor);
					if(blinkAnimator != null)
						blinkAnimator.cancel();
					blinkAnimator = ViewAnimationUtils2.blink(countDownView);
				}
				else
					countDownView.setTextColor(defaultCountDownColor);

                // Integer division drops the fraction, so 30500 ms left is shown as "30s".
                countDownView.setText(String.format(Locale.ENGLISH, "%ds", millisUntilFinished / 1000));
            }
            
            @Override
            public void onFinish()
            {
				if(blinkAnimator != null && blinkAnimator.isRunning()) {
					blinkAnimator.setCurrentPlayTime(0);
					blinkAnimator.cancel();
				}

				countDownView.setText("0s");

				if(!"edulive".equalsIgnoreCase("creatingimpact")){
					// When time runs out, the correct choice is revealed and the question is
					// recorded with zero.
					highlightCorrectOption();
					onQuestionAnswered();
				}else {
					currentScore = 0;
					onQuestionAnswered();
					showNextQuestion();
				}
            }
        }.start();
	}

	/**
	 * Reveals the first correct choice by marking it and refreshing its row, and scrolls to it. It
	 * always sets the current score to zero, so calling it means the question earns nothing.
	 */
	final void highlightCorrectOption() {
		for(int i = 0;i < options.size();i++)
		{
			ActionResult actionResult = options.get(i);
			if(!actionResult.success)
				continue;

			actionResult.errorCode = 1;

			/*Scroll to correct option so that it's visible to user at right time*/
			optionsList.smoothScrollToPosition(i);
			optionsAdapter.notifyItemChanged(i);
			break;
		}

		currentScore = 0;
	}
	
	private void pauseTimers()
	{
		if(countDownController != null)
		{
			if(!countDownController.paused)
				countDownController.pause();
		}
		
		if(timerAnimator != null && timerAnimator.isRunning())
		{
			// ObjectAnimator.cancel also fires onAnimationEnd, which sets timerFinished. Resetting
			// it after the cancel keeps a paused arc resumable.
			pausedPlayTime = timerAnimator.getCurrentPlayTime();
			timerAnimator.cancel();
			timerFinished = false;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		pauseTimers();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		resumeTimers();
	}
	
	private void resumeTimers()
	{
		if(countDownController != null)
		{
			// If the question was answered, pauseTimers left the controller paused, so the
			// countdown is started again only while the question is still unanswered.
			if(countDownController.paused && !answered)
				countDownController.start();
		}
		
		if(timerAnimator != null && !timerAnimator.isRunning() && !timerFinished)
		{
			// Restarting from the saved play time continues the arc where it stopped instead of
			// refilling it.
			timerAnimator.setCurrentPlayTime(pausedPlayTime);
			timerAnimator.start();
		}
	}

	public void onClickNext(View view)
	{
		showNextQuestion();
	}
	
	/**
	 * In normal mode, running out of questions triggers a submit and fetch when online, and the
	 * offline message otherwise. A trial instead records in the default preferences that the trial
	 * was completed.
	 */
	private void onOutOfQuestions()
	{
		if(!freeTrial)
		{
			if(AppUtils.isNetworkAvailable(this))
				submitAttemptsAndFetch();
			else
				showMessage(null);
		}
		else
		{
			showMessage("You have completed the Quiz Trial. Do you want to play again?");
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit().putBoolean("quizTrialCompleted", true).apply();
		}
	}
	
	public void onClickRefresh(View view)
	{
		ViewAnimationUtils2.shake(view);
		submitAttemptsAndFetch();
	}

	@Override
	public void onBackPressed() {
		// Always returns RESULT_OK to the caller, even if the user leaves mid-quiz.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * CODE_NEW and CODE_ATTEMPTED are the values of QuizQuestion.attempts that this class queries
	 * and sets. OPTION_TRANSITION_DURATION is the row slide-in time in ms.
	 */
	public static final int CODE_NEW = 0,
			CODE_ATTEMPTED = -1,
			OPTION_TRANSITION_DURATION = 300;
	
	/**
	 * A pausable countdown built on CountDownTimer. Pausing cancels the platform timer, and start
	 * builds a new one from remainingMillis, so the count continues where it stopped.
	 */
	public abstract class CountDownController
	{
        long millisInFuture = 0L, tickInterval = 0L, remainingMillis = 0L;
        CountDownTimer timer = null;
        /**
         * Starts true, so the first start() call actually runs the timer. A call to start() that
         * is not paused does nothing.
         */
        boolean paused = true;

        public abstract void onTick(long millisUntilFinished);
		public abstract void onFinish();
		
		public CountDownController(long millisInFuture, long countDownInterval)
		{
            this.millisInFuture = millisInFuture;
            tickInterval = countDownInterval;
            remainingMillis = this.millisInFuture;
        }
        
        private void createTimer()
        {
            timer = new CountDownTimer(remainingMillis, tickInterval)
			{
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Keeping the time left after every tick is what lets a later start() resume
                    // from this point.
                    remainingMillis = millisUntilFinished;
                    CountDownController.this.onTick(millisUntilFinished);
                }

                @Override
                public void onFinish()
                {
                    CountDownController.this.onFinish();
                }
            };
        }
        
        public final void cancelTimer()
        {
            if (timer != null)
                timer.cancel();
            // Zeroes the time left but leaves paused false. A cancelled controller therefore
            // ignores start(), which is why startCountDown makes a new controller for each
            // question.
            remainingMillis = 0;
        }
        
        public final synchronized CountDownController start()
        {
            if(paused)
            {
                createTimer();
                timer.start();
                paused = false;
            }
            return this;
        }
        
        void pause() throws IllegalStateException
        {
            // Cancelling only a running timer avoids touching timer before the first start(), when
            // it is still null.
            if (!paused)
                timer.cancel();
            paused = true;
        }
    }

}

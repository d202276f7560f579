/*
 * Loads questions from the server into a pull-to-refresh list, records one chosen answer per
 * question as radio buttons are tapped, and submits them from an options-menu item. Submitting
 * needs a QR code: a stored code is used directly, otherwise openQrCodeDialog collects one, which
 * returns through onInputFinished or through onActivityResult with REQUEST_FOR_ANSWER. A newly
 * entered code is first checked with HttpService.checkQrCode and stored on success, and then the
 * answers are sent. The fragment is retained, so the adapter and its answer map survive
 * configuration changes. Each network callback returns early when the fragment has no activity or
 * is being removed.
 */
package vn.altavik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import vn.altavik.activities.BaseFragment;
import vn.altavik.android.R;
import vn.altavik.models.AnswerInfo;
import vn.altavik.models.AnswerQuestionResponse;
import vn.altavik.models.QuestionInfo;
import vn.altavik.models.Speaker;
import vn.altavik.models.UserInfo;
import vn.altavik.services.GsonHttpResponseHandler;
import vn.altavik.services.HttpService;
import vn.altavik.utils.MiscUtils;
import vn.altavik.utils.PreferenceUtils;

public class QuestionFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, DialogInputQrCode.OnInputQrCodeListener{
	
	/**
	 * Key under which the answer map travels in the Bundle that goes to the QR-code step and comes
	 * back to onInputFinished.
	 */
	private static final String EXTRA_ANSWER = "extra-answer";
	/**
	 * Request code that onActivityResult matches to recognise a returning code scan.
	 */
	private static final int REQUEST_FOR_ANSWER = 2;
	private PullToRefreshListView lvQuestions;
	private QuestionsAdapter questionAdapter;
	private View footerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps questionAdapter and its selections, which onViewCreated
		// relies on to avoid refetching after rotation.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		footerView = inflater.inflate(R.layout.logo_display_layout, null, false);
		return inflater.inflate(R.layout.fragment_questions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lvQuestions = (PullToRefreshListView) view.findViewById(R.id.lv_questions);
		if(lvQuestions.getRefreshableView().getHeaderViewsCount() <= 1){
			lvQuestions.getRefreshableView().addFooterView(footerView);
		}
		// Only on first creation is questionAdapter null; after recreation the retained adapter is
		// reattached without a new request.
		if(questionAdapter == null){
			// An empty array makes getCount report one row, so the empty layout shows while the
			// first request is running.
			questionAdapter = new QuestionsAdapter(getActivity(), new QuestionInfo[0]);
			showLoadingDialog();
			getQuestions();
		}
		lvQuestions.setOnRefreshListener(this);
		lvQuestions.setAdapter(questionAdapter);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_challenge, menu);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_FOR_ANSWER){
			// These keys match the ones DialogInputQrCode and the scanner use, so a scanned code
			// takes the same validation path as a typed one.
			Bundle objectData = data.getBundleExtra("extra-object-data");
			String qrCode = data.getStringExtra("extra-scan-result");
			onInputFinished(qrCode, objectData);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_send_answer){
			// Maps question id to chosen answer id and is the adapter's live map.
			HashMap<Long, Long> answers = questionAdapter.getCurrentAnswers();
			if(answers != null && !answers.isEmpty()){
				// A code already stored has passed checkQrCode before, so it is sent without being
				// validated again.
				String qrCode = PreferenceUtils.getQrCode(getActivity());
				if(MiscUtils.isNotEmpty(qrCode)){
					doAnswerQuestion(qrCode, answers);
				}else{
					Bundle objectData = new Bundle();
					objectData.putSerializable(EXTRA_ANSWER, answers);
					openQrCodeDialog(objectData, REQUEST_FOR_ANSWER);
				}
			}else{
				showErrorToast(R.string.error_must_answer);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends one request per answered question; every callback hides the loading dialog and each
	 * success shows its own toast. With three answers, three requests go out, the dialog closes on
	 * the first reply, and up to three toasts appear.
	 */
	private void doAnswerQuestion(String qrCode, Map<Long, Long> answers) {
		showLoadingDialog();
		for(Long questionId: answers.keySet()){
			HttpService.answerQuestion(qrCode, questionId, answers.get(questionId), new GsonHttpResponseHandler<AnswerQuestionResponse>(AnswerQuestionResponse.class) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, AnswerQuestionResponse response) {
					if(getActivity() == null || isRemoving()){
						return;
					}
					hideLoadingDialog();
					Toast.makeText(getActivity(), response.getContent(), Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, AnswerQuestionResponse errorResponse) {
					if(getActivity() == null || isRemoving()){
						return;
					}
					hideLoadingDialog();
					showGeneralErrorToast();
				}
			});
		}
	}

	private void getQuestions(){
		final String qrCode = PreferenceUtils.getQrCode(getActivity());
		HttpService.getListQuestions(qrCode, new GsonHttpResponseHandler<QuestionInfo[]>(QuestionInfo[].class) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, QuestionInfo[] response) {
				if(getActivity() == null || isRemoving()){
					return;
				}
				hideLoadingDialog();
				// Ends the pull indicator on both the initial load and a pull-down refresh.
				lvQuestions.onRefreshComplete();
				displayQuestions(response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, QuestionInfo[] errorResponse) {
				if(getActivity() == null || isRemoving()){
					return;
				}
				hideLoadingDialog();
				lvQuestions.onRefreshComplete();
				showErrorToast(R.string.get_question_error);
			}
		});
	}

	private void displayQuestions(QuestionInfo[] questions) {
		// A new adapter brings a new empty answer map, so a refresh discards every selection made
		// so far.
		questionAdapter = new QuestionsAdapter(getActivity(), questions);
		lvQuestions.setAdapter(questionAdapter);
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getQuestions();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onInputFinished(final String code, Bundle objectData) {
		showLoadingDialog();
		// The cast requires objectData to hold the map under EXTRA_ANSWER, as built in
		// onOptionsItemSelected; a null objectData throws here.
		final HashMap<Long, Long> answers = (HashMap<Long, Long>) objectData.getSerializable(EXTRA_ANSWER);
		HttpService.checkQrCode(code, new GsonHttpResponseHandler<UserInfo>(UserInfo.class) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserInfo response) {
				if(getActivity() == null || isRemoving()){
					return;
				}
				// The code is saved only after the server accepts it, so later submissions skip
				// the QR-code step.
				PreferenceUtils.storeQrcode(getActivity(), code);
				// The loading dialog stays up here; doAnswerQuestion shows it again and its
				// callbacks hide it.
				doAnswerQuestion(code, answers);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UserInfo errorResponse) {
				if(getActivity() != null && !isRemoving()){
					hideLoadingDialog();
					showErrorToast(R.string.qrcode_not_valid);
				}
			}
		});
	}
	
	/**
	 * Shows one row per question with its answers as radio buttons and collects the user's choices
	 * in a map keyed by question id, or shows a single empty row when there are no questions.
	 */
	private static class QuestionsAdapter extends ArrayAdapter<QuestionInfo> implements View.OnClickListener{
		
		/**
		 * Holds at most one answer per question; a later click in the same question overwrites the
		 * earlier one.
		 */
		private HashMap<Long, Long> answers = new HashMap<Long, Long>();

		public QuestionsAdapter(Context context, QuestionInfo[] objects) {
			super(context, R.layout.item_question, objects);
		}
		
		@Override
		public int getCount() {
			int count = super.getCount();
			// Keep one row so the empty-state view is shown
			if(count == 0){
				count = 1;
			}
			return count;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// This tests the real item count instead of getCount, so the padded row at position 0
			// gets the empty layout.
			if (super.getCount() == 0) {
				view = renderEmptyView(convertView, parent);
			} else {
				view = renderQuestion(position, convertView, parent);
			}
			return view;
		}

		private View renderEmptyView(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_empty_question, parent, false);
			}
			return convertView;
		}

		private View renderQuestion(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_question, parent, false);
			}
			TextView tvQuestion = (TextView) convertView.findViewById(R.id.tv_question);
			TextView tvQuestionAuthor = (TextView) convertView.findViewById(R.id.tv_question_author);
			QuestionInfo questionInfo = getItem(position);
			tvQuestion.setText(questionInfo.getContent());
			Speaker author = questionInfo.getSpeaker();
			if(author != null){
				tvQuestionAuthor.setVisibility(View.VISIBLE);
				tvQuestionAuthor.setText(author.getName());
			}else{
				tvQuestionAuthor.setVisibility(View.GONE);
			}
			displayAnswers(convertView, questionInfo.getId(), questionInfo.getAnswers());
			return convertView;
		}

		private void displayAnswers(View convertView, long questionId, List<AnswerInfo> answers) {
			RadioGroup rgAnswers = (RadioGroup) convertView.findViewById(R.id.rg_answers);
			rgAnswers.setTag(questionId);
			// A recycled row can still hold another question's buttons, so the group is cleared
			// before it is refilled.
			rgAnswers.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if(answers != null && answers.size() > 0){
				for(AnswerInfo answerInfo: answers){
					RadioButton rbAnswer = (RadioButton) inflater.inflate(R.layout.item_answer, rgAnswers, false);
					RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rbAnswer.setText(answerInfo.getContent());
					// The answer id is narrowed to int to become the view id, which RadioGroup
					// uses to track the checked button.
					rbAnswer.setId((int) answerInfo.getId());
					rbAnswer.setTag(answerInfo);
					// Restores the saved choice on recycled rows; when the question has no entry,
					// get returns null and no button is checked.
					rbAnswer.setChecked(Long.valueOf(answerInfo.getId()).equals(this.answers.get(questionId)));
					rgAnswers.addView(rbAnswer, lp);
					rbAnswer.setOnClickListener(this);
				}
			}
		}

		/**
		 * Returns the adapter's own map, so later clicks still change what the caller holds.
		 */
		public HashMap<Long, Long> getCurrentAnswers() {
			return answers;
		}

		@Override
		public void onClick(View v) {
			AnswerInfo answerInfo = (AnswerInfo) v.getTag();
			if(answerInfo != null){
				// Keys by the answer's own question id, which must match the id displayAnswers
				// used for that group for the choice to show as checked again.
				answers.put(answerInfo.getQuestionId(), answerInfo.getId());
			}
		}
	}
}

/*
 * Shows one FAQ question and its HTML answer. The text comes from the model passed to setFaqModel
 * when one is set, and otherwise from fields restored out of the saved-state bundle; question()
 * and answer() choose between the two. onSaveInstanceState writes whichever text is current, so a
 * fragment the system recreates without a model can still render. setFaqModel has to be called
 * before onCreateView, because the view reads the text only once, when it is built.
 */
package com.evvorix.loyaltyapp.faq;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.lastdlib.MovementCheck;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.MeasureFactory;

public class FaqAnswerFragment extends BaseFragment {

    private static final String TAG = "FaqDetailFragment";
    private static final String KEY_QUESTION = "faq_question";
    private static final String KEY_ANSWER = "faq_answer";

    /**
     * Text restored in onCreate from the saved bundle. It is read only when mFaqModel is null.
     */
    private String mQuestion;
    private String mAnswer;

    /**
     * Set by FaqDetailActivity through setFaqModel. A fragment the system recreates starts with
     * this null, and the restored strings are used instead.
     */
    protected FaqModel mFaqModel;
    protected View mContentView;
    protected TextView mQuestionText;
    protected HtmlTextView mAnswerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mQuestion = savedInstanceState.getString(KEY_QUESTION);
            mAnswer = savedInstanceState.getString(KEY_ANSWER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores question() and answer() rather than the raw fields, so text that came from
        // the model is also persisted and survives the next recreation.
        outState.putString(KEY_QUESTION, question());
        outState.putString(KEY_ANSWER, answer());
    }

    /**
     * The model wins when present, otherwise the restored string is used. answer() below follows
     * the same rule.
     */
    private String question() {
        return mFaqModel != null ? mFaqModel.getQuestion() : mQuestion;
    }

    private String answer() {
        return mFaqModel != null ? mFaqModel.getAnswer() : mAnswer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.faq_answer_fragment, container, false);

        // get references to widgets
        mContentView = rootView.findViewById(R.id.faq_detail_content_view);
        mQuestionText = (TextView)rootView.findViewById(R.id.faq_detail_question);
        // question text is set as html
        mQuestionText.setText(Html.fromHtml(question()));
        mQuestionText.setMovementMethod(MovementCheck.getInstance());
        mAnswerText = (HtmlTextView) rootView.findViewById(R.id.faq_detail_answer);
        // Answer text is set as html string
        mAnswerText.setHtmlFromString(answer());

        return rootView;
    }

    @Override
    protected void onScreenViewEvent() {
        // Reports the answer screen as a button interaction. The label string is formatted with
        // the current question text.
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON,
                R.string.ga_customerservices_faq___answer,
                getString(R.string.ga_category_faq),
                getString(R.string.ga_action_menu_item),
                getString(R.string.ga_label_title_faq, question()));
    }

    /**
     * Must be called before the fragment's view is created, since onCreateView reads the model
     * only at that point.
     */
    public void setFaqModel(FaqModel faqModel) {
        this.mFaqModel = faqModel;
    }
}

/*
 * Requests cash-back questions from the loyalty server and posts answers or skips through Volley,
 * reporting each outcome to a delegate supplied by the caller. Each public request builds a URL
 * from the configured loyalty base URL and version plus path segments, adds the preselected answer
 * codes as repeated query parameters, and sends the identifiers as headers too. Every request is
 * tagged with this controller before it is queued, so stop can cancel it. GET replies go to
 * QuestionResponse, which parses a question with QuestionParser. POST replies go to
 * AnswerQuestionResponse, which sends amount replies and 429 or 409 statuses to the
 * AnswerAmountQuestionDelegate methods when the caller implements that interface.
 */
package com.evvorix.loyaltyapp.cashback.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.model.question.AnswerModel;
import com.evvorix.loyaltyapp.cashback.model.question.QuestionModel;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionController {
    public static final String TAG = "QuestionController";
    private static final String TAG_MODULE = "cashback";
    private static final String TAG_SUB_MODULE = "question";

    /**
     * Callbacks for answer and skip requests on a plain delegate; questionAnswered carries the id
     * of the next question, which the caller can then fetch with getQuestionOfCashBack.
     */
    public interface AnswerQuestionDelegate {

        void questionAnswered(String questionId);

        void requestFailed(String errMessage);

        void noNextQuestion();
    }

    /**
     * When the delegate implements this, amount replies and 429 or 409 statuses are sent to these
     * methods; a plain AnswerQuestionDelegate gets requestFailed for those cases.
     */
    public interface AnswerAmountQuestionDelegate extends AnswerQuestionDelegate {

        void questionAnswered(String questionId, int rewardCount, int amount);

        void noNextQuestion(int rewardCount, int amount);

        void invalidAmountGiven(int remainingGuessCount);

        void noAmountGiven();
    }

    /**
     * Callbacks for question fetches: questionFound gets the parsed question, hasNoNextQuestion
     * means the result held no question object, and requestFailed covers network and JSON errors.
     */
    public interface QuestionDelegate {

        void questionFound(QuestionModel questionModel);

        void hasNoNextQuestion();

        void requestFailed(String errMessage);
    }

    /**
     * Cancels every request this instance queued, because each one is tagged with this controller;
     * Volley does not deliver responses for cancelled requests.
     */
    public void stop(Context context) {
        RequestQueue queue = RequestManager.getRequestQueue(context);
        queue.cancelAll(this);
    }

    /**
     * Formats the configured loyalty URL with the configured version, then appends each segment
     * with encoding. For example, the paths cashback, 7 and question give
     * base/cashback/7/question. The builder is returned so that callers can still add query
     * parameters.
     */
    private Uri.Builder getUri(Context context, String... paths) {
        Uri uri = Uri.parse(String.format(Config.getInstance(context).LOYALTY_URL(), Config.getInstance(context).LOYALTY_VERSION()));
        Uri.Builder builder = uri.buildUpon();
        for (String str : paths) {
            builder.appendPath(str);
        }
        return builder;
    }

    /**
     * Passing a null question id makes getQuestionOfCashBack call the first-question endpoint,
     * which has no question segment.
     */
    public void getFirstQuestionOfCashBack(QuestionDelegate delegate, String cashBackId, final ArrayList<String> preselectedAnswersIds, Context context) {
        getQuestionOfCashBack(delegate, cashBackId, null, preselectedAnswersIds, context);
    }

    public void getQuestionOfCashBack(QuestionDelegate delegate, final String cashBackId, final String questionId, final ArrayList<String> preselectedAnswersIds, final Context context) {
        Uri.Builder uriBuilder;
        // A null or empty id selects the first-question path; any other id is appended as the last
        // segment.
        if (questionId == null || questionId.equals("")) {
            uriBuilder = getUri(context, "cashback", cashBackId, "question");
        } else {
            uriBuilder = getUri(context, "cashback", cashBackId, "question", questionId);
        }
        // Each code is repeated under the same name, so [a, b] gives code[]=a&code[]=b with the
        // brackets encoded. An empty list adds nothing; the list must not be null.
        for (String selectedAnswerId : preselectedAnswersIds) {
            uriBuilder.appendQueryParameter("code[]", selectedAnswerId);
        }
        String URL = uriBuilder.toString();
        Log.e("url", URL);
        QuestionResponse questionListener = new QuestionResponse(delegate, context);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, URL, null, questionListener, questionListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                headers.put("cashbackId", cashBackId);
                if (questionId != null && !questionId.equals("")) {
                    headers.put("questionId", questionId);
                }
                int counter = 0;
                for (String selectedAnswerId : preselectedAnswersIds) {
                    headers.put("code[" + counter + "]", selectedAnswerId);
                    counter++;
                }
                return headers;
            }
        };
        // The tag lets stop cancel this request later.
        jsObjRequest.setTag(this);
        RequestQueue queue = RequestManager.getRequestQueue(context);
        queue.add(jsObjRequest);
    }

    /**
     * Overload without custom text; its getParams then sends no answerCustomInput field.
     */
    public void answerCashBackQuestion(AnswerQuestionDelegate delegate, String cashBackId, String questionId, String answerId, ArrayList<String> preselectedAnswersIds, Context context) {
        answerCashBackQuestion(delegate, cashBackId, questionId, answerId, preselectedAnswersIds, null, context);
    }

    public void answerCashBackQuestion(AnswerQuestionDelegate delegate, final String cashBackId, final String questionId, final String answerId, ArrayList<String> preselectedAnswersIds, final String answerCustomInput, Context context) {
        // The path is base/cashback/{cashBackId}/question/{questionId}/answer/{answerId}.
        Uri.Builder uriBuilder = getUri(context, "cashback", cashBackId, "question", questionId, "answer", answerId);
        for (String selectedAnswerId : preselectedAnswersIds) {
            uriBuilder.appendQueryParameter("code[]", selectedAnswerId);
        }
        String URL = uriBuilder.toString();
        Log.e("url", URL);
        // One object is both the success and the error listener, so every outcome reaches the same
        // delegate.
        final AnswerQuestionResponse questionListener = new AnswerQuestionResponse(delegate, context);
        CustomStringRequest stringObjRequest = new CustomStringRequest(Request.Method.POST, URL, questionListener, questionListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                headers.put("cashbackId", cashBackId);
                headers.put("questionId", questionId);
                headers.put("answerId", answerId);
                int counter = 0;
                for (String selectedAnswerId : preselectedAnswersIds) {
                    headers.put("code[" + counter + "]", selectedAnswerId);
                    counter++;
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (answerCustomInput != null) {
                    String answerCustomInputParamName = "answerCustomInput";
                    params.put(answerCustomInputParamName, answerCustomInput);
                }
                return params;
            }
        };
        stringObjRequest.setTag(this);
        RequestQueue queue = RequestManager.getRequestQueue(context);
        queue.add(stringObjRequest);
    }

    public void skipAnswerCashBackQuestion(AnswerQuestionDelegate delegate, final String cashBackId, final String questionId, ArrayList<String> preselectedAnswersIds, Context context) {
        // Posts to the skip path of the question. Unlike answering, only the auth token goes in
        // the headers, and the codes travel only in the query. The reply is handled like an answer
        // reply, so a skip can lead to a next question or end the flow.
        Uri.Builder uriBuilder = getUri(context, "cashback", cashBackId, "question", questionId, "skip");
        for (String selectedAnswerId : preselectedAnswersIds) {
            uriBuilder.appendQueryParameter("code[]", selectedAnswerId);
        }
        String URL = uriBuilder.toString();
        Log.e("url", URL);
        final AnswerQuestionResponse questionListener = new AnswerQuestionResponse(delegate, context);
        CustomStringRequest stringObjRequest = new CustomStringRequest(Request.Method.POST, URL, questionListener, questionListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                return headers;
            }
        };
        stringObjRequest.setTag(this);
        RequestQueue queue = RequestManager.getRequestQueue(context);
        queue.add(stringObjRequest);
    }

    /**
     * Serves as both listeners of a question GET, so that parsing and error handling share one
     * delegate.
     */
    private class QuestionResponse implements Response.Listener<JSONObject>, Response.ErrorListener {

        private final QuestionDelegate mDelegate;
        private final Context mContext;

        QuestionResponse(QuestionDelegate delegate, Context context) {
            mDelegate = delegate;
            mContext = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Utils turns the Volley error into a message, which is localized before it reaches
            // the delegate.
            mDelegate.requestFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A missing result key throws, and the exception's message is passed to
                // requestFailed.
                JSONObject jReply = response.getJSONObject("result");
                // Any question value that is not an object, such as JSON null or false, ends the
                // flow; a missing question key throws instead.
                if (jReply.get("question") instanceof JSONObject) {
                    QuestionModel question = QuestionParser.parseQuestion(jReply.getJSONObject("question"));
                    mDelegate.questionFound(question);
                } else {
                    // there's no more question: finish
                    mDelegate.hasNoNextQuestion();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mDelegate.requestFailed(e.getMessage());
            }
        }
    }

    private static class QuestionParser {

        /**
         * Missing string fields become optString's empty string and optional defaults to false.
         * answerList is required: if it is missing, getJSONArray throws and the caller reports
         * requestFailed.
         */
        public static QuestionModel parseQuestion(JSONObject question) throws JSONException {
            String id = question.optString("id");
            String questionMsg = question.optString("question");
            String questionType = question.optString("questionType");
            String imageUrl = question.optString("imageUrl");
            boolean isOptional = question.optBoolean("optional", false);
            ArrayList<AnswerModel> answers = parseAnswers(question.getJSONArray("answerList"));
            return new QuestionModel(id, questionMsg, questionType, imageUrl, isOptional, answers);
        }

        /**
         * Answers keep server order, so adapter positions match the list index.
         */
        private static ArrayList<AnswerModel> parseAnswers(JSONArray answerList) {
            ArrayList<AnswerModel> eligibleAnswers = new ArrayList<>();
            for (int i = 0; i < answerList.length(); i++) {
                eligibleAnswers.add(parseAnswer(answerList.optJSONObject(i)));
            }
            return eligibleAnswers;
        }

        private static AnswerModel parseAnswer(JSONObject answer) {
            String id = answer.optString("id");
            String message = answer.optString("answer");
            // Marks answers that take free text, which the adapter shows as an input field once
            // the answer is chosen.
            boolean hasCustomInput = answer.optBoolean("hasCustomInput");
            return new AnswerModel(id, message, hasCustomInput);
        }
    }

    /**
     * Handles answer and skip replies as raw strings and parses the JSON itself; the delegate's
     * runtime type decides whether amount callbacks can be used.
     */
    private class AnswerQuestionResponse implements Response.Listener<String>, Response.ErrorListener {

        private final AnswerQuestionDelegate mDelegate;
        private final Context mContext;

        AnswerQuestionResponse(AnswerQuestionDelegate delegate, Context context) {
            mDelegate = delegate;
            mContext = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Without a network response, such as on a timeout or with no connection, there is no
            // status code to inspect.
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    // 429 goes to invalidAmountGiven for amount delegates, with the
                    // CASH_BACK_MAX_AMOUNT_ATTEMPTS resource value as the count.
                    case 429:
                        if (mDelegate instanceof AnswerAmountQuestionDelegate) {
                            ((AnswerAmountQuestionDelegate) mDelegate).invalidAmountGiven(
                                    mContext.getResources().getInteger(R.integer.CASH_BACK_MAX_AMOUNT_ATTEMPTS)
                            );
                        } else {
                            mDelegate.requestFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        }
                        break;
                    // 409 goes to noAmountGiven for amount delegates.
                    case 409:
                        if (mDelegate instanceof AnswerAmountQuestionDelegate) {
                            ((AnswerAmountQuestionDelegate) mDelegate).noAmountGiven();
                        } else {
                            mDelegate.requestFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        }
                        break;
                    default:
                        mDelegate.requestFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        break;
                }
            } else {
                mDelegate.requestFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                // CustomStringRequest hands over text, so the JSON is decoded here; result is a
                // required key.
                JSONObject jsonResponse = new JSONObject(response).getJSONObject("result");
                // A reply with nextQuestionId plus amount or isValidAmount goes to amount
                // handling, and one with nextQuestionId alone calls questionAnswered. An amount
                // without nextQuestionId also goes to amount handling, and anything else ends the
                // flow. For example, {"nextQuestionId":"q2"} gives questionAnswered("q2").
                if (jsonResponse.has("nextQuestionId")) {
                    if (jsonResponse.has("amount") || jsonResponse.has("isValidAmount")) {
                        onAnswerAmountResponse(jsonResponse, mContext);
                    } else {
                        mDelegate.questionAnswered(jsonResponse.getString("nextQuestionId"));
                    }
                } else if (jsonResponse.has("amount")) {
                    onAnswerAmountResponse(jsonResponse, mContext);

                } else {
                    mDelegate.noNextQuestion();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mDelegate.requestFailed(e.getMessage());
            }
        }

        /**
         * Missing keys default to an empty id, count 0, amount 0 and invalid, so a reply holding
         * only amount gives invalidAmountGiven(0). nextQuestionId "", count 2, amount 50 and
         * isValidAmount true give noNextQuestion(2, 50); with the id q3 they give
         * questionAnswered(q3, 2, 50).
         */
        private void onAnswerAmountResponse(JSONObject jsonResponse, Context context) {
            String nextQuestionId = jsonResponse.optString("nextQuestionId", "");
            int rewardCount = jsonResponse.optInt("count", 0);
            int amount = jsonResponse.optInt("amount", 0);
            boolean isValidAmount = jsonResponse.optBoolean("isValidAmount", false);

            if (mDelegate instanceof AnswerAmountQuestionDelegate) {
                // For an invalid amount, the count field is passed on as the remaining guess
                // count.
                if (isValidAmount) {
                    if (nextQuestionId.equals("")) {
                        ((AnswerAmountQuestionDelegate) mDelegate).noNextQuestion(rewardCount, amount);
                    } else {
                        ((AnswerAmountQuestionDelegate) mDelegate).questionAnswered(nextQuestionId, rewardCount, amount);
                    }
                } else {
                    ((AnswerAmountQuestionDelegate) mDelegate).invalidAmountGiven(rewardCount);
                }
            } else {
                // A plain delegate has no amount callbacks, so an amount reply is reported as a
                // failure.
                mDelegate.requestFailed(ErrorLocalization.localize(context, "An unknown error occured"));
            }
        }
    }
}

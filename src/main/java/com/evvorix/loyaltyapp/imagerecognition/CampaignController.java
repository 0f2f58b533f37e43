/*
 * Fetches the current image-recognition campaign from the loyalty server, then downloads that
 * campaign's two dataset files into app-private storage. loadCampaign issues a GET and reports
 * through LoadCampaignListener, and the server's 404 means no campaign rather than a failure.
 * loadCampaignData deletes the old files and queues two downloads. Each download's listener writes
 * one file, sets its flag and calls checkCampaignDataLoadingComplete, so LoadCampaignDataListener
 * completes only after both files are written. Listeners are kept in fields, so a second call
 * replaces the listener that in-flight responses report to, and every request is tagged with this
 * controller so stop cancels them all.
 */
package com.evvorix.loyaltyapp.imagerecognition;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.ByteArrayRequest;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignController {

    /**
     * Names of files in the app's private files directory; loadCampaignData deletes and rewrites
     * both, so code reading the dataset must use these same names.
     */
    public static final String VUFORIA_DAT = "vuforia.dat";
    public static final String VUFORIA_XML = "vuforia.xml";

    private static final String TAG = "CampaignController";

    private Context mContext;
    private LoadCampaignListener mLoadCampaignListener;
    private LoadCampaignDataListener mLoadCampaignDataListener;
    /**
     * Set by the file-writing listeners and reset at the start of each loadCampaignData; both must
     * be true before completion is reported, whichever download finishes last.
     */
    private boolean mCampaignXmlLoaded = false;
    private boolean mCampaignDatLoaded = false;

    public CampaignController(Context _context) {

        this.mContext = _context;
    }

    /**
     * Cancels every queued or running request tagged with this controller, covering the campaign
     * lookup and both dataset downloads; Volley delivers no callback for a cancelled request.
     */
    public void stop() {

        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Loads campaign configurations.
     *
     * @param _listener listener of this method that receives results and errors from this method.
     */
    public void loadCampaign(final LoadCampaignListener _listener) {

        this.mLoadCampaignListener = _listener;

        // The configured base URL is a format pattern that receives the API version; the path then
        // becomes the base followed by imagerecognition and campaign.
        Uri.Builder builder =
                Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("imagerecognition");
        builder.appendPath("campaign");

        LoadCampaignResponseListener listener = new LoadCampaignResponseListener();
        CustomJsonObjectRequest request =
                new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, listener, listener);
        // Tagging with this instance is what lets stop and StopAllRequests find and cancel the
        // request.
        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Same effect as stop: cancels all requests tagged with this controller.
     */
    protected void StopAllRequests() {

        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Swallows IOException on close; used in finally blocks where the stream is null if opening
     * failed, or already closed after a successful write.
     */
    private static void closeQuietly(Closeable _closeable) {

        if (_closeable != null) {
            try {
                _closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Loads vuforia dataset.
     *
     * @param _listener    listener of this method that receives results and errors from this method.
     * @param _sampleModel CampaignModel instance that includes urls of required dataset files.
     */
    public void loadCampaignData(final LoadCampaignDataListener _listener, CampaignModel _sampleModel) {

        this.mLoadCampaignDataListener = _listener;
        // Flags are reset before any request is queued, so flags left over from an earlier load
        // cannot make this load complete early.
        mCampaignXmlLoaded = false;
        mCampaignDatLoaded = false;

        // Delete existing files.
        mContext.deleteFile(VUFORIA_DAT);
        // Old files are removed first so files from an earlier campaign are not left beside new
        // ones; deleteFile returns false rather than throwing when a file is absent.
        mContext.deleteFile(VUFORIA_XML);

        // Load campaign files.
        LoadCampaignDatResponseListener datListener = new LoadCampaignDatResponseListener();
        ByteArrayRequest datRequest =
                new ByteArrayRequest(Request.Method.GET, _sampleModel.getDataSetDatUrl(), datListener, datListener);
        datRequest.setTag(this);

        LoadCampaignXmlResponseListener xmlListener = new LoadCampaignXmlResponseListener();
        CustomStringRequest xmlRequest =
                new CustomStringRequest(Request.Method.GET, _sampleModel.getDataSetXmlUrl(), xmlListener, xmlListener);
        xmlRequest.setTag(this);

        // The two downloads run independently and may finish in either order, which is why each
        // listener checks both flags rather than assuming it is last.
        RequestManager.getRequestQueue(mContext).add(datRequest);
        RequestManager.getRequestQueue(mContext).add(xmlRequest);
    }

    /**
     * Reports the failure and then clears the listener, so if the second download also fails, that
     * failure is not reported again.
     */
    public void loadCampaignDataFailed(String _msg) {

        if (mLoadCampaignDataListener != null) {
            mLoadCampaignDataListener.onFailed(_msg);
            mLoadCampaignDataListener = null;
        }
    }

    /**
     * Called after each file write. If the dat file is written first, its call finds the xml flag
     * false and does nothing, and the xml listener's later call sees both flags true and fires
     * onCompleted.
     */
    public void checkCampaignDataLoadingComplete() {

        if (mCampaignDatLoaded && mCampaignXmlLoaded) {
            mLoadCampaignDataListener.onCompleted();
        }
    }

    /**
     * Reads six required string fields; getString throws JSONException when any is missing, and
     * the response listener turns that into a Fatal Error failure.
     */
    public static CampaignModel parseCampaign(JSONObject campaign) throws JSONException {

        String id = campaign.getString("id");
        String dataSetName = campaign.getString("dataSetName");
        String dataSetXmlUrl = campaign.getString("dataSetXmlUrl");
        String dataSetDatUrl = campaign.getString("dataSetDatUrl");
        String subject = campaign.getString("subject");
        String message = campaign.getString("message");

        return new CampaignModel(id, dataSetName, dataSetXmlUrl, dataSetDatUrl, subject, message);
    }

    /**
     * Each response path of loadCampaign calls one of these methods.
     */
    public interface LoadCampaignListener {

        /**
         * No campaign
         */
        void onNoCampaign();

        void onCampaignLoaded(CampaignModel campaignModel);

        void onFailed(String errorDescription);
    }

    public interface LoadCampaignDataListener {

        void onFailed(String errorDescription);

        void onCompleted();
    }

    protected class LoadCampaignResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            // A 404 means no campaign is active and goes to onNoCampaign. Other HTTP errors, and
            // errors with no response at all, such as timeouts, go to onFailed.
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 404:
                        mLoadCampaignListener.onNoCampaign();
                        return;
                }
            }

            mLoadCampaignListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                // The body carries its own status field apart from the HTTP status. Only 200
                // yields a campaign, read from result.campaign; any other value reports the body's
                // message as a failure.
                int status = response.getInt("status");

                switch (status) {
                    case 200:
                        JSONObject responseResult = response.getJSONObject("result").getJSONObject("campaign");
                        CampaignModel model = parseCampaign(responseResult);
                        mLoadCampaignListener.onCampaignLoaded(model);
                        break;
                    default:
                        mLoadCampaignListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {

                // A missing field or wrong type anywhere in the body, including inside
                // parseCampaign, ends here.
                mLoadCampaignListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }

        }
    }

    protected class LoadCampaignXmlResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            loadCampaignDataFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE truncates any existing file of this name before writing.
                fos = mContext.openFileOutput(VUFORIA_XML, Context.MODE_PRIVATE);
                BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(fos));
                bos.write(response);
                bos.flush();
                // Closing the writer also closes fos; the closeQuietly call in finally covers the
                // case where writing threw before this line.
                bos.close();
            } catch (IOException e) {
                loadCampaignDataFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
                return;
            } finally {
                closeQuietly(fos);
            }

            // Reached only when the write succeeded, because the catch returns early.
            mCampaignXmlLoaded = true;
            checkCampaignDataLoadingComplete();
        }
    }

    protected class LoadCampaignDatResponseListener implements Response.Listener<byte[]>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            loadCampaignDataFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(byte[] response) {

            FileOutputStream bos = null;
            try {
                // Writes the raw bytes unchanged; MODE_PRIVATE truncates any existing file first.
                bos = mContext.openFileOutput(VUFORIA_DAT, Context.MODE_PRIVATE);
                bos.write(response);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                loadCampaignDataFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
                return;
            } finally {
                closeQuietly(bos);
            }

            // Reached only after a successful write; a failed write returns from the catch without
            // setting the flag.
            mCampaignDatLoaded = true;
            checkCampaignDataLoadingComplete();
        }
    }
}

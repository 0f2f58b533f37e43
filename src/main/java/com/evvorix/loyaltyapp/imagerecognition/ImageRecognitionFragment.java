/*
 * Runs a camera scan screen that turns recognized image names into campaign claims. Each onResume
 * without a scanner runs a chain: loadCampaign, then loadCampaignData, then init, then
 * checkPermission, and only then initWithPermission builds the VuforiaActivityControl inside
 * mCameraView. The control reports each recognized name to onScanResult, which claims it against
 * mCampaignId through ClaimController and sends a completed claim by result type to a link, a
 * notification detail screen, a points dialog or a voucher screen. The flag mHasScanResult blocks
 * further scans until a failure path or the next onResume clears it. A claim that needs login
 * stores the name and is retried in onResume after RegisterActivity.
 */
package com.evvorix.loyaltyapp.imagerecognition;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evvorix.imagerecognition.VuforiaActivityControl;
import com.evvorix.imagerecognition.VuforiaResultInterface;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class ImageRecognitionFragment extends BaseFragment implements VuforiaResultInterface {
    private static final String TAG = ImageRecognitionFragment.class.getSimpleName();
    private VuforiaActivityControl mVuforiaActivityControl;
    private FrameLayout mCameraView;
    protected ProgressBar mProgressBar;
    private AlertDialog mPermission_dialog;
    /**
     * Set only by the negative button of the denial dialog; once true, checkPermission leaves the
     * screen instead of asking again, and no further denial dialog is built.
     */
    private boolean PERMISSION_REQUEST_CAMERA_DENIED = false;
    /**
     * Scan gate: onScanResult sets it, and it is cleared by onResume, a failed claim, the
     * claimed-before dialog's OK and an unsuccessful points result. A successful claim keeps scans
     * blocked until the next resume.
     */
    private boolean mHasScanResult=false;
    private static final String CAMPAIGN_ID_TAG="campaignId";
    private static final String IMAGE_RECOGNITION_NAME_TAG = "imageRecognitionName";
    private static final String REQUESTED_LOGIN_TAG="requestedLogin";
    private CampaignController mCampaignController;
    private ClaimController mClaimController;
    /**
     * Set together with mImageRecognitionName from onRequireLogin, so onResume knows a claim must
     * be retried once after login.
     */
    private boolean mRequestedLogin=false;
    private String mImageRecognitionName;
    /**
     * Starts empty and is filled from the loaded campaign; it is the campaign id sent with every
     * claim, and it is restored from saved state so a login retry can claim before the campaign
     * reloads.
     */
    private String mCampaignId="";
    private CampaignModel mCampaignModel;
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    static final private int PERMISSION_REQUEST_CAMERA = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_recognition_fragment, container, false);
        mProgressBar=view.findViewById(R.id.la_image_recognition_progress_bar);
        mCameraView=view.findViewById(R.id.la_image_recognition_camera_view);
        // Both controllers are built per view; onStop stops them, and the next onResume may call
        // loadCampaign on the same instance.
        mCampaignController=new CampaignController(getContext());
        mClaimController=new ClaimController(getContext());
        if(savedInstanceState!=null){
            // onSaveInstanceState always writes all three keys, so a bundle from this fragment
            // passes. A null name is stored as a key with a null value and restores as null, which
            // onResume checks.
            if(savedInstanceState.containsKey(REQUESTED_LOGIN_TAG) && savedInstanceState.containsKey(IMAGE_RECOGNITION_NAME_TAG) && savedInstanceState.containsKey(CAMPAIGN_ID_TAG)) {
                mRequestedLogin = savedInstanceState.getBoolean(REQUESTED_LOGIN_TAG);
                mImageRecognitionName=savedInstanceState.getString(IMAGE_RECOGNITION_NAME_TAG);
                mCampaignId=savedInstanceState.getString(CAMPAIGN_ID_TAG);
            }
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Until the scanner exists, touches are not consumed, so they pass on to other
                // views.
                return mVuforiaActivityControl != null ? mVuforiaActivityControl.onTouchEvent(event) : false;
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(REQUESTED_LOGIN_TAG,mRequestedLogin);
        outState.putString(IMAGE_RECOGNITION_NAME_TAG,mImageRecognitionName);
        outState.putString(CAMPAIGN_ID_TAG,mCampaignId);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCampaignController.stop();
        mClaimController.stop();
    }

    /**
     * First step of the setup chain. Only onCampaignLoaded continues it. onFailed shows the
     * controller's reason text as given, and onNoCampaign shows a localized fatal error; in both
     * cases no scanner is built.
     */
    private void loadCampaign() {
        mCampaignController.loadCampaign(new CampaignController.LoadCampaignListener() {
            @Override
            public void onFailed(String reason) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), reason, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCampaignLoaded(CampaignModel campaign) {
                mCampaignModel=campaign;
                mCampaignId=mCampaignModel.getId();
                loadCampaignData();
            }

            @Override
            public void onNoCampaign() {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), ErrorLocalization.localize(getContext(), "Fatal Error"), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second step, which needs mCampaignModel from loadCampaign; completion continues to init, and
     * a failure stops the chain with a localized fatal error.
     */
    private void loadCampaignData() {
        mCampaignController.loadCampaignData(new CampaignController.LoadCampaignDataListener() {
            @Override
            public void onFailed(String reason) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), ErrorLocalization.localize(getContext(), "Fatal Error"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted() {
                ImageRecognitionFragment.this.init();
            }
        },mCampaignModel);
    }

    /**
     * Protected hook between loaded campaign data and the camera setup.
     */
    protected void init() {
        checkPermission();
    }


    /**
     * Passing this as the result interface is what routes recognitions into onScanResult; the
     * progress bar shown since layout inflation is hidden here.
     */
    protected void initWithPermission() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mVuforiaActivityControl = new VuforiaActivityControl(getActivity());
        // Initialize the Vuforia data
        mVuforiaActivityControl.init(
                "vuforia.dat",
                "vuforia.xml",
                Config.getInstance(getContext()).VUFORIA_LICENCE_KEY(),
                mCameraView,
                this
        );
    }

    /**
     * Cases: granted builds the scanner. Not granted with no dialog yet asks the system. Not
     * granted while the dialog is open does nothing unless the user has finally refused, which
     * leaves the screen. Not granted with the dialog closed, such as after a trip to settings,
     * asks again.
     */
    protected void checkPermission() {
        // Check if the Camera permission is already available.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Camera permission has already been granted. Init Vuforia when permission is granted.
            initWithPermission();
        } else {
            if (mPermission_dialog == null) {
                // No denial dialog shown yet: request the permission.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            } else if (mPermission_dialog.isShowing() || PERMISSION_REQUEST_CAMERA_DENIED) {
                if (PERMISSION_REQUEST_CAMERA_DENIED) {
                    getActivity().onBackPressed();
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty result array, which a cancelled request gives, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initWithPermission();
            } else if (!PERMISSION_REQUEST_CAMERA_DENIED) {
                // Camera permission request was denied.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.la_image_recognition_permission_denied_message))
                        .setPositiveButton(R.string.la_image_recognition_permission_denied_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system details screen for this app's package. Coming
                                // back triggers onResume, which reruns the chain because no
                                // scanner exists, and checkPermission then asks again or builds
                                // the scanner.
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                getActivity().startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.la_image_recognition_permission_denied_denied, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The flag must be set before checkPermission runs, so that this
                                // call takes the back-press branch.
                                PERMISSION_REQUEST_CAMERA_DENIED = true;
                                mPermission_dialog.dismiss();
                                checkPermission();
                            }
                        });
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // The dialog is kept in mPermission_dialog because checkPermission uses its
                    // existence and visibility to choose between asking again and doing nothing.
                    mPermission_dialog = builder.create();
                    mPermission_dialog.show();
                } else {
                    mPermission_dialog = builder.create();
                    mPermission_dialog.show();
                }
            }
        }
    }

    @Override
    protected void onScreenViewEvent() {
        // Reports the screen view with a fixed category parameter next to the screen name
        // resource.
        HashMap<String, String> customParam = new HashMap<>();
        customParam.put("screenCategory1", "Scan-en-ontdek");
        MeasureFactory.screenView(getContext(), R.string.ga_image_recognition, customParam);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms scanning on every resume, which also ends the block left by a completed claim
        // once the user returns from the screen it opened.
        mHasScanResult=false;
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onResume();
        }
        // Returning from RegisterActivity: once logged in, the name stored before login is claimed
        // again, once, as if it had just been scanned. The flag and name survive recreation
        // through onSaveInstanceState; a recreated fragment still has to set up the camera.
        if(mRequestedLogin && mImageRecognitionName!=null){
            mRequestedLogin=false;
            // The flag is already cleared, so a user who is still not logged in is not sent back
            // to registration; the stored name is simply not claimed.
            if(Account.isLoggedIn(getContext())){
                onScanResult(mImageRecognitionName);
            }
        }
        // Runs after any login retry, whenever no scanner exists: first start, after
        // onDestroyView, or after a permission trip to settings.
        if(mVuforiaActivityControl==null){
            loadCampaign();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onConfigurationChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onDestroy();
            // Nulling here lets onResume rebuild the scanner for a new view, and it keeps
            // onDestroy from tearing it down a second time.
            mVuforiaActivityControl = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onDestroy();
        }
    }

    @Override
    public void onScanResult(final String name) {
        // Recognitions arriving while a claim is pending or its result is shown are dropped.
        if(mHasScanResult)
            return;
        mHasScanResult=true;
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.ga_image_recognition_scan_result_);
        // Progress changes are posted to the view's queue, so they run on the UI thread.
        getView().post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
        // The completed and login paths leave mHasScanResult set, so scanning stays paused until
        // the next onResume.
        mClaimController.claim(new ClaimController.ClaimListener() {
            @Override
            public void onCompleted(final ClaimModel claim) {
                ImageRecognitionFragment.this.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        ImageRecognitionFragment.this.onResultClaimed(claim);
                    }
                });
            }

            @Override
            public void onFailed(String reason) {
                ImageRecognitionFragment.this.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
                // Cleared directly in the callback rather than in the posted task, so scanning
                // resumes as soon as the failure arrives.
                mHasScanResult=false;
            }

            @Override
            public void onRequireLogin() {
                ImageRecognitionFragment.this.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // Set before RegisterActivity starts, so the onSaveInstanceState that
                        // follows while leaving already holds the flag and the name.
                        mRequestedLogin=true;
                        mImageRecognitionName=name;
                        Intent intent = new Intent(getContext(), RegisterActivity.class);
                        startActivity(LinkingFactory.getIntent(getContext(), intent));
                    }
                });
            }

            @Override
            public void onClaimedBefore(String message) {
                ImageRecognitionFragment.this.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getContext(), new CustomDialog());
                        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                            @Override
                            public void onClick() {
                                // Only dismissing with OK re-arms scanning after a repeated claim.
                                mHasScanResult=false;
                                dialog.dismiss();
                            }
                        });
                        dialog.setMessage(getResources().getString(R.string.la_image_recognition_claimed_before_description));
                        dialog.setTitle(getResources().getString(R.string.la_image_recognition_claimed_before_title));
                        dialog.show(getChildFragmentManager(), "dialog");
                    }
                });
            }
        },mCampaignId,name);
    }

    protected void onResultClaimed(ClaimModel claim) {
        // An unknown type is only logged, and scanning stays blocked until the next resume.
        switch(claim.resultType){
            case TYPE_OPEN_INTERNAL_LINK:
                onResultOpenInternalLink(claim);
                break;
            case TYPE_SHOW_VIDEO_MESSAGE:
                onResultShowVideo(claim);
                break;
            case TYPE_EARN_POINTS:
                onResultEarnPoints(claim);
                break;
            case TYPE_EARN_VOUCHER:
                onResultEarnVoucher(claim);
                break;
            default:
                Log.e(TAG,String.format("unknown type: %s",claim.resultType));
                break;
        }
    }

    protected void onResultOpenInternalLink(ClaimModel claim){
        // The cast requires the claim's misc object to match its result type; link type and link
        // go to NavigationHelper.
        ClaimModel.OpenInternalLink misc=(ClaimModel.OpenInternalLink) claim.getMisc();
        NavigationHelper.openInternalLink(getContext(),misc.internalLinkType,misc.internalLink);
    }

    protected void onResultShowVideo(ClaimModel claim){
        ClaimModel.NotificationMiscType misc=(ClaimModel.NotificationMiscType) claim.getMisc();
        Intent intent = new Intent(getContext(), NotificationDetailActivity.class);
        intent = LinkingFactory.getIntent(getContext(), intent);
        // The detail screen receives the claim's notification id under the "notificationId" extra.
        intent.putExtra("notificationId",misc.notificationId);
        startActivity(intent);
    }

    protected void onResultEarnPoints(ClaimModel claim){
        ClaimModel.EarnPoints earnPoints = (ClaimModel.EarnPoints) claim.getMisc();
        if(earnPoints.successful){
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getContext(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {

                    dialog.dismiss();
                }
            });
            // The amount is scaled by one hundredth before formatting, so an amount of 250 becomes
            // 2.5 and is passed through the points formatter into the reward message.
            String pointsString = Utils.getPointsFormatter().format(earnPoints.amount * 0.01f);
            dialog.setMessage(String.format(getResources().getString(R.string.la_image_recognition_point_reward_description),pointsString));
            dialog.setTitle(null);
            dialog.show(getFragmentManager(), "dialog");
        } else{
            // An unsuccessful points result is shown as a localized fatal error and re-arms
            // scanning at once, unlike the success dialog.
            Toast.makeText(getContext(),ErrorLocalization.localize(getContext(),"Fatal Error"),Toast.LENGTH_LONG).show();
            mHasScanResult=false;
        }
    }

    protected void onResultEarnVoucher(ClaimModel claim) {
        // Same path as the video result, opening the notification detail for the voucher's
        // notification id.
        ClaimModel.NotificationMiscType misc=(ClaimModel.NotificationMiscType) claim.getMisc();
        Intent intent = new Intent(getContext(), NotificationDetailActivity.class);
        intent = LinkingFactory.getIntent(getContext(), intent);
        intent.putExtra("notificationId", misc.notificationId);
        startActivity(intent);
    }
}

/*
 * Runs a consent step before starting the app's real entry activity. onCreate reads saved language
 * and consent data and manifest metadata: test flags, a test device id and the class name of the
 * activity to launch. It then builds consent request parameters, optionally resets stored consent,
 * and requests a consent info update. On success it either loads and shows the form or goes
 * straight to appStart. On failure it starts anyway when consent is not required or already
 * obtained; otherwise it shows a blocking error dialog whose only button finishes the activity.
 * Static fields hold the consent information, form and launch class that these callbacks share.
 */
package game.syronor.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import game.syronor.eula2.consentSaveData;
import game.syronor.kemcoadmob.R;

public class umpMessageActivity  extends Activity {
    private static final String TAG = "umpMessageActivity";
    private Activity activity;
    /**
     * Static and assigned in onCreate; the listeners and reset all read this one instance.
     */
    public static ConsentInformation consentInformation;
    public static ConsentForm consentForm;
    /**
     * Set from the "AuthActivity" metadata in onCreate, and appStart builds its Intent from it.
     */
    public static Class<?> startclazz;
    public static Class<? extends Activity> bootActClass;
    public AlertDialog dialog;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        Log.i(TAG,"Start");

        boolean isTest = false;
        boolean isTestModeEEA = false;
        String androidId = "";


        // requestWindowFeature must be called before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.ump_activity);

        activity = this;

        Boolean isReset = consentSaveData.GetResetFlag(this);

        String lang = consentSaveData.getLanguage(this);
        String consent = consentSaveData.GetConsentData(this,lang);
        Log.d(TAG,"umpMessageActivity language="+lang);
        Log.d(TAG,"umpMessageActivity consent="+consent);

        // Any exception here, such as missing metadata or an unknown class name, is swallowed,
        // leaving the test flags false and startclazz at its previous value.
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            isTest = bundle.getBoolean("syronorFundingChoicesTestMode", false);

            androidId = bundle.getString("syronorFundingChoicesTestID");

            isTestModeEEA = bundle.getBoolean("syronorFundingChoicesTestModeEEA", false);


            String strclassName = bundle.getString("AuthActivity");

            // Passing false loads the class without initializing it; it is only needed as an
            // Intent target.
            startclazz = Class.forName(strclassName, false, activity.getClassLoader());
        }catch (Exception e){
        }

        ConsentRequestParameters params;
        // In test mode, androidId is registered as a test device, and the EEA flag chooses between
        // forcing the EEA debug geography and disabling it; this path always tags the user as not
        // under the age of consent.
        if( isTest ){
            Log.d(TAG,"testMode ON");
            ConsentDebugSettings consentDebugSettings;
            if( isTestModeEEA ) {
                Log.d(TAG, "testMode EEA ON");
                consentDebugSettings = new ConsentDebugSettings.Builder(this)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId(androidId)
                        .build();
            }else{
                consentDebugSettings = new ConsentDebugSettings.Builder(this)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
                        .addTestDeviceHashedId(androidId)
                        .build();
            }
            params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .setConsentDebugSettings(consentDebugSettings)
                    .build();
        }else {
            // Outside test mode, the under-age tag follows the saved consent string: one
            // containing "age=true" tags the user as not under age, and any string without that
            // substring tags them as under age.
            if (consent.indexOf("age=true")>-1) {
                Log.d(TAG, "params　age=true");
                //年齢設定
                params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();
            } else {
                Log.d(TAG, "params　age=false");
                //年齢設定
                params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(true)
                        .build();
            }
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        //テスト用リセット
        if(isReset == true){
            Log.d(TAG,"reset");
            consentSaveData.SaveResetFlagOFF(activity);
            consentInformation.reset();
        }


        Log.d(TAG,"consentInformation 20231016");

        Log.d(TAG,"start consentInformation.state="+consentInformation.getConsentStatus());


        consentInformation.requestConsentInfoUpdate(this, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {

                        Log.d(TAG,"Success");
                        // The form is loaded only when one is available; otherwise the app starts
                        // without showing anything.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        }else{
                            Log.d(TAG,"isConsentFormAvailable = false");
                            Log.d(TAG,"consentInformation.getConsentStatus()="+consentInformation.getConsentStatus());
                            appStart();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.d(TAG,"onConsentInfoUpdateFailure : getConsentStatus()="+consentInformation.getConsentStatus());
                        // A failed update still lets the app start if the stored status is
                        // NOT_REQUIRED or OBTAINED; any other status blocks with the error dialog.
                        if(consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.NOT_REQUIRED
                                ||consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED){
                            appStart();
                        }else{
                            formErrorMessage(formError.getErrorCode());
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return  false;
    }

    //フォーム表示
    public void loadForm(){

        Log.d(TAG,"loadForm Start");

        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {

                        // Kept in the static field as well as passed to show below.
                        umpMessageActivity.consentForm = consentForm;

                        Log.d(TAG,"onConsentFormLoadSuccess");
                        Log.d(TAG,"consentInformation.getConsentStatus()="+consentInformation.getConsentStatus());
                        // The form is shown only while the status is REQUIRED; any other status
                        // starts the app.
                        if(consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Handle dismissal by reloading form.
                                            loadForm();
                                        }
                                    });
                        }else{
                            appStart();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        formErrorMessage(formError.getErrorCode());
                    }
                }
        );
    }

    //エラーメッセージ表示
    public void formErrorMessage(int errorCode){

        // These are the defaults; the check below replaces them for the two UMP failure codes.
        int errorTitleID = R.string.err_not_access_title;
        int errorMessageID = R.string.err_not_access;
        // Internal errors and invalid operations get the UMP failure text; every other code gets
        // the not-access text.
        if(errorCode==FormError.ErrorCode.INTERNAL_ERROR
                || errorCode==FormError.ErrorCode.INVALID_OPERATION){
            errorTitleID = R.string.err_ump_Failure_title;
            errorMessageID = R.string.err_ump_Failure;
        }
        errorDialogView(getResources().getString(errorTitleID),getResources().getString(errorMessageID));
    }

    //ダイアログ
    public void errorDialogView(String title,String msg){

        //既にダイアログがある場合は表示しない
        if(dialog!=null) {
            // This stops failures that arrive together from stacking dialogs; a dialog that is no
            // longer showing is replaced by a new one.
            if( dialog.isShowing() ) return;
        }

        dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ump_end_button , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                })
                .setCancelable(false)
                .show();
    }

    //閉じる
    public void close(){
        finish();
    }


    public void reset(){
        // This needs the static consentInformation to have been assigned by onCreate earlier in
        // this process.
        consentInformation.reset();
    }

    /**
     * Clears the reset flag and starts the target, then finishes this activity so Back cannot
     * return to the consent screen.
     */
    public void appStart(){

        // The flag is cleared on every start path, including the ones where onCreate found it
        // already off.
        consentSaveData.SaveResetFlagOFF(activity);

        Intent intent =new Intent(activity, startclazz);
        activity.startActivity(intent);
        finish();
    }

}

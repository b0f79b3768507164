/*
 * Builds the scan decoder's camera and scan preference screen from an XML resource that is looked
 * up by name at runtime. onCreate finds each preference by key and disables options according to
 * PreferencesManager flags. It then fills the list preferences for preview size, preview cut,
 * focus mode and exposure compensation from string-array and string extras in the launching
 * Intent. If an array extra is missing, a single "NO Support" entry is shown instead.
 * onPreferenceChange keeps each list's summary equal to the value just chosen.
 */
package com.landicorp.android.scan.scanDecoder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

/**
 * onPreferenceChange receives callbacks only from the list preferences on which the init methods
 * register this activity as the listener.
 */
public class SettingsActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{
    private static final String TAG = "ScanDecoder_SettingsActivity";
	private CheckBoxPreference mPlay_beep;
	private CheckBoxPreference mPlay_vibrate;
	private CheckBoxPreference mContinuous_scan;
	private CheckBoxPreference mFlashLight;
	private CheckBoxPreference mFrontFaceCamera;
	private CheckBoxPreference mOnlyPreview;
	
	private CheckBoxPreference mSaveBitmapJustOnce;
	private CheckBoxPreference mSaveBitmapContinuous;
	
	private ListPreference mFrontCameraPreViewSizePreference;
	private ListPreference mBackCameraPreViewSizePreference;
	private ListPreference mPreviewCutSizePreference;
	private ListPreference mFocusModesPreference;
	private ListPreference mExposureCompensationPreference;
	private ListPreference mGainPreference;
	private ListPreference mZoomPreference;
	
	private ListPreference mColorEffectPreference;
	private ListPreference mSceneModePreference;
	private ListPreference mWhiteBalancePreference;
	private ListPreference mAntiBandingPreference;
	/**
	 * Resolved in onCreate from the resource name rather than a generated R constant, so an XML
	 * file with that exact name must exist in the package.
	 */
	private int scan_decoder_setting_preference_id;
	
	
	
	/**
	 * The same array is used for both entries and entry values, so the text shown is exactly the
	 * value stored. Because ListPreference.setValue persists, the Intent's current value
	 * overwrites the saved one each time the screen opens. If the current-value extra is missing,
	 * the value is set to null and the summary reads "current:null".
	 */
	private void initPreviewCutSize(){
		// The launching Intent must use these exact extra keys; any mismatch sends the method into
		// the "NO Support" branch.
		CharSequence[] supportPreviewCutSizes = getIntent().getCharSequenceArrayExtra("support_preview_cut_size");
		String defaultPreviewCutSize = getIntent().getStringExtra("current_preview_cut_size");
		if(supportPreviewCutSizes != null){
			mPreviewCutSizePreference.setEntries(supportPreviewCutSizes);
			mPreviewCutSizePreference.setEntryValues(supportPreviewCutSizes);
			mPreviewCutSizePreference.setValue(defaultPreviewCutSize);
			mPreviewCutSizePreference.setSummary("current:"+defaultPreviewCutSize);
			mPreviewCutSizePreference.setOnPreferenceChangeListener(this);
		}else{
			mPreviewCutSizePreference.setEntries(new CharSequence[]{"NO Support"});
			mPreviewCutSizePreference.setEntryValues(new CharSequence[]{"NO Support"});
			mPreviewCutSizePreference.setValue("NO Support");
			mPreviewCutSizePreference.setSummary("NO Support");
			mPreviewCutSizePreference.setOnPreferenceChangeListener(this);
		}
	}
	
	/**
	 * Called only when the front-facing camera flag is on. The summary adds the best size from the
	 * Intent, e.g. "current:640x480,best:1280x720".
	 */
	private void initFrontCameraPreviewSize(){
		CharSequence[] supportPreviewSizes = getIntent().getCharSequenceArrayExtra("front_camera_support_preview_sizes");
		String defaultPreviewSize = getIntent().getStringExtra("front_camera_default_preview_size");
		String bestPreviewSize = getIntent().getStringExtra("front_camera_best_preview_size");
		if(supportPreviewSizes != null){
			mFrontCameraPreViewSizePreference.setEntries(supportPreviewSizes);
			mFrontCameraPreViewSizePreference.setEntryValues(supportPreviewSizes);
			mFrontCameraPreViewSizePreference.setValue(defaultPreviewSize);
			mFrontCameraPreViewSizePreference.setSummary("current:"+defaultPreviewSize+",best:"+bestPreviewSize);
			mFrontCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
		}else{
			mFrontCameraPreViewSizePreference.setEntries(new CharSequence[]{"NO Support"});
			mFrontCameraPreViewSizePreference.setEntryValues(new CharSequence[]{"NO Support"});
			mFrontCameraPreViewSizePreference.setValue("NO Support");
			mFrontCameraPreViewSizePreference.setSummary("NO Support");
			mFrontCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
		}
	}
	
	/**
	 * The back-camera counterpart, called only when the front-facing camera flag is off.
	 */
	private void initBackCameraPreviewSize(){
		CharSequence[] supportPreviewSizes = getIntent().getCharSequenceArrayExtra("back_camera_support_preview_sizes");
		String defaultPreviewSize = getIntent().getStringExtra("back_camera_default_preview_size");
		String bestPreviewSize = getIntent().getStringExtra("back_camera_best_preview_size");
		if(supportPreviewSizes != null){
			mBackCameraPreViewSizePreference.setEntries(supportPreviewSizes);
			mBackCameraPreViewSizePreference.setEntryValues(supportPreviewSizes);
			mBackCameraPreViewSizePreference.setValue(defaultPreviewSize);
			mBackCameraPreViewSizePreference.setSummary("current:"+defaultPreviewSize+",best:"+bestPreviewSize);
			mBackCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
		}else{
			mBackCameraPreViewSizePreference.setEntries(new CharSequence[]{"NO Support"});
			mBackCameraPreViewSizePreference.setEntryValues(new CharSequence[]{"NO Support"});
			mBackCameraPreViewSizePreference.setValue("NO Support");
			mBackCameraPreViewSizePreference.setSummary("NO Support");
			mBackCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
		}
	}
	
	/**
	 * Follows the same pattern as the preview-cut list: one array serves as entries and values,
	 * the current mode is persisted, and "NO Support" is used when the array extra is absent.
	 */
	private void initFocusMode(){
		CharSequence[] supportFocusModes = getIntent().getCharSequenceArrayExtra("support_focus_modes");
		String currentFocusMode = getIntent().getStringExtra("current_focus_mode");		
		if(supportFocusModes != null){
			mFocusModesPreference.setEntries(supportFocusModes);
			mFocusModesPreference.setEntryValues(supportFocusModes);
			mFocusModesPreference.setValue(currentFocusMode);
			mFocusModesPreference.setSummary("current:"+currentFocusMode);
			mFocusModesPreference.setOnPreferenceChangeListener(this);
		}else{
			mFocusModesPreference.setEntries(new CharSequence[]{"NO Support"});
			mFocusModesPreference.setEntryValues(new CharSequence[]{"NO Support"});
			mFocusModesPreference.setValue("NO Support");
			mFocusModesPreference.setSummary("NO Support");
			mFocusModesPreference.setOnPreferenceChangeListener(this);
		}		
	}
	
	/**
	 * The exposure indexes arrive already as strings, so they are stored and shown as text and not
	 * as numbers.
	 */
	private void initExposureCompensationIndexs(){
		CharSequence[] supportExposureCompensationIndexs = getIntent().getCharSequenceArrayExtra("support_ExposureCompensationIndexs");
		String currentExposureCompensationIndex = getIntent().getStringExtra("current_ExposureCompensationIndex");
		if(supportExposureCompensationIndexs != null){
			mExposureCompensationPreference.setEntries(supportExposureCompensationIndexs);
			mExposureCompensationPreference.setEntryValues(supportExposureCompensationIndexs);
			mExposureCompensationPreference.setValue(currentExposureCompensationIndex);
			mExposureCompensationPreference.setSummary("current:"+currentExposureCompensationIndex);
			mExposureCompensationPreference.setOnPreferenceChangeListener(this);
		}else{
			mExposureCompensationPreference.setEntries(new CharSequence[]{"NO Support"});
			mExposureCompensationPreference.setEntryValues(new CharSequence[]{"NO Support"});
			mExposureCompensationPreference.setValue("NO Support");
			mExposureCompensationPreference.setSummary("NO Support");
			mExposureCompensationPreference.setOnPreferenceChangeListener(this);
		}			
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG,Util.getMethodLine() + "begin");
        // addPreferencesFromResource must run before any findPreference call. Until it does, the
        // screen holds no preferences, so every lookup returns null and the later setEnabled or
        // init calls would throw.
        scan_decoder_setting_preference_id = GlobalState.getResId(this.getApplicationContext(), "xml", "scan_decoder_setting_preference");
        addPreferencesFromResource(scan_decoder_setting_preference_id); //scan_decoder_setting_preference
        PreferenceScreen preferences = getPreferenceScreen();
        
        mPlay_beep = (CheckBoxPreference) preferences.findPreference("play_beep");
        // Only-preview mode disables beep, vibrate, continuous scan, preview cut, focus mode and
        // exposure compensation.
        if(PreferencesManager.getOnlyPreview()){
        	mPlay_beep.setEnabled(false);
        }
        
        mPlay_vibrate = (CheckBoxPreference) preferences.findPreference("play_vibrate");
        if(PreferencesManager.getOnlyPreview()){
        	mPlay_vibrate.setEnabled(false);
        }
        
        mContinuous_scan = (CheckBoxPreference) preferences.findPreference("continuous_scan");
        if(PreferencesManager.getOnlyPreview()){
        	mContinuous_scan.setEnabled(false);
        }
        
        mOnlyPreview = (CheckBoxPreference) preferences.findPreference("onlyPreview");
        // When no-preview is set, the only-preview option cannot be changed.
        if(PreferencesManager.getNoPreview()){
        	mOnlyPreview.setEnabled(false);
        }
        
        // The two save-bitmap options exclude each other: each one is disabled while the other is
        // set. These fields are assigned only inside these branches, so they can stay null.
        if(PreferencesManager.getSaveBitmapContinuous()){
        	mSaveBitmapJustOnce = (CheckBoxPreference) preferences.findPreference("saveBitmapJustOnce");
        	mSaveBitmapJustOnce.setEnabled(false);
        }
        
        if(PreferencesManager.getSaveBitmapJustOnce()){
        	mSaveBitmapContinuous = (CheckBoxPreference) preferences.findPreference("saveBitmapContinuous");
        	mSaveBitmapContinuous.setEnabled(false);
        }
        
        // The list fields must all be assigned here before the init methods run, because those
        // methods dereference them without null checks.
        mFrontCameraPreViewSizePreference = (ListPreference)preferences.findPreference("frontCamera_preview_size"); 
        mBackCameraPreViewSizePreference = (ListPreference)preferences.findPreference("BackCamera_preview_size"); 
        mPreviewCutSizePreference = (ListPreference)preferences.findPreference("preview_cut_size");
        if(PreferencesManager.getOnlyPreview()){
        	mPreviewCutSizePreference.setEnabled(false);
        }
        
        mFocusModesPreference = (ListPreference)preferences.findPreference("focusMode");
        if(PreferencesManager.getOnlyPreview()){
        	mFocusModesPreference.setEnabled(false);
        }
        
        mExposureCompensationPreference = (ListPreference)preferences.findPreference("exposureCompensation");
        if(PreferencesManager.getOnlyPreview()){
            mExposureCompensationPreference.setEnabled(false);
        }
        
        // Gain, zoom, colour effect, scene mode, white balance and anti-banding are always
        // disabled and never filled from the Intent, so they keep whatever the XML defines.
        mGainPreference = (ListPreference)preferences.findPreference("gain");
        mGainPreference.setEnabled(false);
        
        mZoomPreference = (ListPreference)preferences.findPreference("zoom");
        mZoomPreference.setEnabled(false);
        
        mColorEffectPreference = (ListPreference)preferences.findPreference("colorEffect");
        mColorEffectPreference.setEnabled(false);
        
        mSceneModePreference =(ListPreference)preferences.findPreference("sceneMode");
        mSceneModePreference.setEnabled(false);
        
        mWhiteBalancePreference =(ListPreference)preferences.findPreference("whiteBalance");
        mWhiteBalancePreference.setEnabled(false);
        
        mAntiBandingPreference =(ListPreference)preferences.findPreference("antiBanding");
        mAntiBandingPreference.setEnabled(false);
        
        // The two tests are complementary, so exactly one camera branch runs. The other camera's
        // list is disabled and left unpopulated.
        if(!PreferencesManager.getFrontFaceCamera()){
        	mFrontCameraPreViewSizePreference.setEnabled(false);
        	initBackCameraPreviewSize();
        }
        if(PreferencesManager.getFrontFaceCamera()){
        	mBackCameraPreViewSizePreference.setEnabled(false);
        	initFrontCameraPreviewSize();
        }
        
        // These three are populated whatever the camera choice. Preview cut, focus and exposure
        // may still be disabled by only-preview mode, yet their values are persisted here anyway.
        initPreviewCutSize();
        initFocusMode();
        initExposureCompensationIndexs();
    }

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * Matches the key against each known list key and sets that list's summary to the bare new
	 * value, without the "current:" prefix used at startup. Casting to String is valid because
	 * ListPreference reports its value as a String.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if("frontCamera_preview_size".equals(preference.getKey())){
			mFrontCameraPreViewSizePreference.setSummary((String)newValue);
		}
		if("BackCamera_preview_size".equals(preference.getKey())){
			mBackCameraPreViewSizePreference.setSummary((String)newValue);
		}		
		if("preview_cut_size".equals(preference.getKey())){
			mPreviewCutSizePreference.setSummary((String)newValue);
		}
		if("focusMode".equals(preference.getKey())){
			mFocusModesPreference.setSummary((String)newValue);
		}
		if("exposureCompensation".equals(preference.getKey())){
			mExposureCompensationPreference.setSummary((String)newValue);
		}
		if("gain".equals(preference.getKey())){
			mGainPreference.setSummary((String)newValue);
		}
		if("zoom".equals(preference.getKey())){
			mZoomPreference.setSummary((String)newValue);
		}
		if("colorEffect".equals(preference.getKey())){
			mColorEffectPreference.setSummary((String)newValue);
		}
		if("sceneMode".equals(preference.getKey())){
			mSceneModePreference.setSummary((String)newValue);
		}
		if("whiteBalance".equals(preference.getKey())){
			mWhiteBalancePreference.setSummary((String)newValue);
		}
		if("antiBanding".equals(preference.getKey())){
			mAntiBandingPreference.setSummary((String)newValue);
		}
		// Returning true lets the preference store newValue; returning false would reject the
		// change and keep the old value.
		return true;
	} 
}

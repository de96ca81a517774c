/*
 * Sends usage data to Google Analytics and Flurry from the player activity, and forwards Kiip
 * calls to GSKiipSupport. onCreate reads the ids from string resources and decides which services
 * are on, all before calling super.onCreate. The ids and switches are static, so every instance of
 * the activity shares them. The Flurry session follows onStart and onStop, the Google session ends
 * in onDestroy, and trackAppInfo and trackEvent report only to the services that were enabled.
 */
package com.welbelia.player;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.kiip.GSKiipSupport;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;

public class GSGameWrapperActivity extends GSPlayerActivity {

	/**
	 * True from a Flurry session start until onStop, so onStart does not start a second session
	 * right after onCreate.
	 */
	private static boolean _isFlurryActive = false;
    private static String _flurryApiKey;
    
    private static boolean _useFlurry = false;
    private static boolean _useGoogleAnalytics = false;
    
    private static String _userId;
    private static String _appId;
    private static String _releaseId;
    private static String _deviceModel;
    
    private static final short _googleTrackerDispatchInterval = 10;
    private static final String _googleAnalyticsAccountId = "UA-00000000-0";
    
    private GoogleAnalyticsTracker _googleTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Resources res = getResources();
    	
    	_flurryApiKey = res.getString(R.string.flurryKey);
    	_userId      = res.getString(R.string.userId);
    	_appId       = res.getString(R.string.appId);
    	_releaseId   = res.getString(R.string.releaseId);
    	_deviceModel = Build.MODEL;
    	
    	// A service is on only when its key is non-empty and not the literal "default"; for
    	// example, userId "default" turns Google Analytics off.
    	_useFlurry = (_flurryApiKey != null) && (_flurryApiKey.equals("") == false) && (_flurryApiKey.equals("default") == false);
    	_useGoogleAnalytics = (_userId != null) && (_userId.equals("") == false) && (_userId.equals("default") == false);
    	
    	if (_useGoogleAnalytics) {
    		_googleTracker = GoogleAnalyticsTracker.getInstance();
    		
    		if (_googleTracker != null) {
    			_googleTracker.setCustomVar(1, "Model", _deviceModel, 2);
    			_googleTracker.startNewSession(_googleAnalyticsAccountId, _googleTrackerDispatchInterval, this);
    		}
    		else {
    			Log.e("GSGameWrapperActivity", "Google Analytics tracker is null");
    		}
    	}
    	
    	if (_useFlurry) {
	        FlurryAgent.onStartSession(this, _flurryApiKey);
	        _isFlurryActive = true;
    	}
        
    	// This is the exact negation of _useGoogleAnalytics, so Kiip runs in development mode
    	// whenever the Google Analytics user id is unset.
    	if ((_userId == null) || (_userId.equals("")) || (_userId.equals("default")))
    		KiipSetDevelopment();
    	
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	if (_useFlurry) {
	        // onCreate has already opened a session, so the first onStart after it skips this;
	        // later onStarts after an onStop reopen one.
	        if (_isFlurryActive == false) {
		        FlurryAgent.onStartSession(this, _flurryApiKey);
		        _isFlurryActive = true;
	        }
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();

    	if (_useFlurry) {
    		// The flag is cleared so that the next onStart begins a fresh session.
    		_isFlurryActive = false;
    		FlurryAgent.onEndSession(this);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
 
    	// This is non-null only when Google Analytics was enabled in onCreate and getInstance
    	// returned a tracker.
    	if (_googleTracker != null)
    		_googleTracker.stopSession();
    }
    
    @Override
    protected void trackAppInfo(String appInfo) {
    	if (_googleTracker != null) {
    		// For userId "u1", appId "a2", releaseId "r3" and appInfo "menu", the page is
    		// "/u1/a2/r3/menu".
    		String pageName = String.format("/%s/%s/%s/%s", _userId, _appId, _releaseId, appInfo);
    		
    		_googleTracker.trackPageView(pageName);
    	}
    	
    	if (_useFlurry) {
	        HashMap<String, String> dimensions = new HashMap<String, String>();
	        dimensions.put("userId", GSGameWrapperActivity._userId);
	        dimensions.put("appId", GSGameWrapperActivity._appId);
	        dimensions.put("releaseId", GSGameWrapperActivity._releaseId);
	    	dimensions.put("deviceModel", GSGameWrapperActivity._deviceModel);
	    	
	    	// appInfo is the Flurry event name, and the same ids plus the device model go along as
	    	// parameters.
	    	FlurryAgent.logEvent(appInfo, dimensions);
    	}
    }

    @Override
    protected void trackEvent(String category, String action, String label, int value) {
    	// Events go only to Google Analytics; Flurry gets nothing here.
    	if(_googleTracker != null) {
    		_googleTracker.trackEvent(category, action, label, value);
    	}
    }
    
	// Kiip
	protected void KiipOnStart()
	{
        // Each Kiip method forwards to GSKiipSupport, passing this activity where that call takes
        // it.
        GSKiipSupport.onStart(this);
	}
	protected void KiipOnStop()
	{
        GSKiipSupport.onStop(this);
	}
	protected void KiipOnDestroy()
	{
        GSKiipSupport.onDestroy(this);
	}
	protected void KiipSetDevelopment()
	{
                GSKiipSupport.setDevelopment();
	}
	protected void KiipSetOrientation(final int mode)
	{
                GSKiipSupport.setOrientation(mode);
	}
	protected void KiipInitialize(final String key, final String secret)
	{
                GSKiipSupport.initialize(this, _handler, key, secret);
	}
	protected void KiipUnlockAchievement(final String achievementID)
	{
                GSKiipSupport.unlockAchievement(achievementID);
	}
	protected void KiipPostScore(double score, final String leaderboardID)
	{
                GSKiipSupport.postScore(score, leaderboardID);
	}
}

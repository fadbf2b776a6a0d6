/*
 * Static checks for device features, runtime permissions, settings-write access and Play Services
 * availability. checkAndRequestPermissions also starts a runtime permission request for any
 * missing permissions on API 23 and above, and the answer arrives in the activity's
 * onRequestPermissionsResult with the given request code.
 */
package com.dranodex.secapps.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
	static final String TAG = "g";

    public static int
    	STATUS_NONE = 0,
    	STATUS_FAILED = -1,
    	STATUS_DENIED = -2,
    	STATUS_UNAVAILABLE = -3;
    
    
    /**
     * 블루투스 장비 지원 여부 확인
     */
    public static boolean isBleSupported(Context context){
    	// Bluetooth LE exists only from API 18 on, so older devices report false without querying
    	// the package manager.
    	Logger.debug("CURRENT VERSION : " + Build.VERSION.SDK_INT);
    	
        if(18 <= Build.VERSION.SDK_INT) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }
    
    /**
     * 권한설정 요청시 필요한 Manifest 기입목록
     */
    public static boolean checkAndRequestPermissions(Context context, Activity activity, int requestCode) {
    	// Below API 23 this returns true without checking anything. Otherwise it checks the listed
    	// permissions plus READ_EXTERNAL_STORAGE, which is always added at that point because the
    	// SDK is already 23 or higher. Despite its name, noneed collects every permission not yet
    	// granted. If any are missing, they are requested when activity is non-null, and false is
    	// returned even when activity is null.
    	String[]
    			perms = {
    				Manifest.permission.ACCESS_NETWORK_STATE,
    				Manifest.permission.WAKE_LOCK,
    				Manifest.permission.WRITE_EXTERNAL_STORAGE,
    				Manifest.permission.INTERNET,
    				Manifest.permission.BLUETOOTH,
    				Manifest.permission.BLUETOOTH_ADMIN,
    				Manifest.permission.NFC,
    				Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.MODIFY_AUDIO_SETTINGS,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.CAMERA
    			};
		Logger.debug(TAG, "PHONE API VERSION [" + Build.VERSION.SDK_INT + "]");
		if(23 > Build.VERSION.SDK_INT) {
			return true;
		}
    	
    	List<String>
	    	need = new ArrayList<String>(),
	    	noneed = new ArrayList<String>();
    	
    	// 기본권한 목록 등록
    	for(int i=0 ; i<perms.length ; i++)
    		need.add(perms[i]);
    	
    	// 버전에 따른 개별 권한목록 등록
    	if(16 <= Build.VERSION.SDK_INT)
    		need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    	
    	// 미허용 권한 필터링 - 권한 설정유무를 리턴함
    	for(int i=0 ; i<need.size() ; i++) {
    		int result = ContextCompat.checkSelfPermission(context, need.get(i));
			Logger.debug(TAG, "CHECK RESULT ["+ need.get(i) + "] = " + result);
    		if(result != PackageManager.PERMISSION_GRANTED)
    			noneed.add(need.get(i));
    	}
    		
    	if(!noneed.isEmpty()) {
    		if(activity != null) {
	    		String[] lists = new String[noneed.size()];
	    		for(int i=0 ; i<noneed.size() ; i++)
	    			lists[i] = noneed.get(i);
	    		
	    		// The request is asynchronous, so false here only means some permissions were
	    		// missing at the time of the call.
	    		ActivityCompat.requestPermissions(activity, lists, requestCode);
    		}
	    	return false;
    	}
    	return true;
    }
    
	/**
	 * WRITE_SETTINGS 권한확인
	 */
	public static boolean checkWriteSettingsPermission(Context context) {
		Logger.debug(TAG, "CURR VER : [" + Build.VERSION.SDK_INT +"]");
		
		// Below API 23 write access to system settings is assumed and true is returned; from 23
		// on, Settings.System.canWrite decides.
		if(23 <= Build.VERSION.SDK_INT) {
			return canWriteSettings(context);
		}
		return true;
	}
	
	@TargetApi(23)
	protected static boolean canWriteSettings(Context context) {
		Logger.debug(TAG, "CURR VER : [" + Build.VERSION.SDK_INT +"]");
		if(23 <= Build.VERSION.SDK_INT) {
			return Settings.System.canWrite(context);
		}
		return true;
	}
    
	/**
	 * 구글 플레이 서비스 정상적용 여부 체크
	 */
    public static int checkGooglePlayServices(Context context) {
    	// 구글 플레이 어플 검사
    	int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    	
    	// Returns a ConnectionResult code, which is ConnectionResult.SUCCESS when Play Services is
    	// usable.
    	return status;    
    }
    
    /**
     * 카메라 장치 지원 체크
     */
    public static boolean isCameraSupported(Context context) {
    	// True only when the package manager reports the FEATURE_CAMERA feature.
    	if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    		return false;
    	}
    	return true;
    }
}

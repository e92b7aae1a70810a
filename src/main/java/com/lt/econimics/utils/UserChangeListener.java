/*
 * Keeps the app's login state in one shared instance. The user name and password come from the
 * AccountInfo preferences, while the access token lives only in memory through setToken.
 * checkLoginState combines the two into a State. Once initLoginState has registered the instance,
 * changes to userName in those preferences recompute the state.
 */
package com.lt.econimics.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserChangeListener  implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final UserChangeListener InstanceUser = new UserChangeListener();
	private String userName;
	private String password;
	private String accessToken = "";
    private State mState = State.UNKNOWN;

	/**
	 * The instance is created when the class loads, so every call returns the same object.
	 */
	public static synchronized UserChangeListener getUser(){
		return InstanceUser;
	}
	
	/**是否已经登录
	 * @return
	 */
	public boolean isLogin() {
		// True for the LOGIN_IN state or whenever a token is set, even if the state says
		// otherwise.
		return (mState == State.LOGIN_IN)||(!"".equals(accessToken));
	}
	
	public void setToken(String token) {
		this.accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Reads the state once and then registers for changes; unregisterListener removes the
	 * registration from the same preferences.
	 */
	public void initLoginState(Context context) {
    	checkLoginState(context);
        SharedPreferences mPrefs = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /** Unregister from the preferences. */
    public void unregisterListener(Context context) {
    	SharedPreferences mPrefs = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    private void checkLoginState(Context context){
    	SharedPreferences mPrefs = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
    	checkLoginState(mPrefs);
    } 
    
    /**
     * An empty name or password means NO_REG. With both set, the state depends only on whether a
     * token has been set, so a token set after this check leaves the state unchanged until the
     * next check.
     */
    private void checkLoginState(SharedPreferences mPrefs) {
        userName = mPrefs.getString("userName", "");
        password = mPrefs.getString("password", "");
        if (userName.equals("") || password.equals("")) {    // 没有注册
            mState = State.NO_REG;
        } else if ("".equals(accessToken)){    // 注册了，但accessToken不存在
            mState = State.REG_NO_LOGIN;
        } else {    // 注册了，并且accessToken存在
            mState = State.LOGIN_IN;
        }
	}
    
    /**
     * Clears the stored name and password with a synchronous commit, drops the token and then
     * marks the state LOGIN_OUT.
     */
    public void  resetUserInfo (SharedPreferences mPrefs) {
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString("userName", "");
        mEditor.putString("password", "");
        mEditor.commit();
        mState = State.LOGIN_OUT;
		accessToken = "";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a userName change triggers a recheck; a change to the password alone leaves the
        // state as it was.
        if ("userName".equals(key)) {// account changed
            checkLoginState(sharedPreferences);
        }
    }
    
    public State getState() {
        return mState;
    }

    /** Returns the stored user name. */
    public String getUserName() {
        return userName;
    }
    /** Returns the stored password. */
	public String getPassword() {
		return password;
	}
	
	/** An enumerate type shows the logging state. */
    public enum State {
        UNKNOWN, NO_REG, REG_NO_LOGIN, LOGIN_IN, LOGIN_OUT;

        @Override
        public String toString() {
            switch(this) {
                case NO_REG:
                    return "  no register ";
                case REG_NO_LOGIN:
                    return " registered  but not login ";
                case LOGIN_IN:
                    return "have login in ";
                case LOGIN_OUT:
                    return "have login  out ";
                case UNKNOWN:
                default:
                    return "  unknown ";
            }
        }
    }
}

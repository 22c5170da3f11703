/*
 * Wraps three SharedPreferences files. AppPreferences holds settings, the stored version, devid
 * and register_completed. SessionPreferences holds a snapshot of the logged-in User.
 * UserPreferences is only opened and returned here. Handles are opened lazily and cached in static
 * fields shared by all callers. setAppPreferences seeds default settings on first run and after an
 * upgrade. startSession copies the static User fields into the session file, isLoggedIn checks
 * them, and closeSession removes them.
 */
package com.jalsatec.users.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalsatec.users.User;

import java.io.File;

public class ManagePreferences {
	/**
	 * Public static cache, one handle per file; setAppPreferences and closeSession also assign
	 * appPreferences directly.
	 */
	public static SharedPreferences userPreferences;
	public static SharedPreferences appPreferences;
	public static SharedPreferences sessionPreferences;

	/**
	 * Defaults used both when seeding and as getter fallbacks, e.g. getMaxOffers returns 20 when
	 * "max_offers" is missing.
	 */
	private static final int MAX_OFFERS = 20;
	private static final int APP_AD_EVERY = 0;
	private static final int SEARCHES = 5;

	public static void setAppPreferences(Context context) {
		int appversion = 0;
		// First run is detected by whether this fixed XML file exists, not by any stored key.
		File path = new File("/data/data/com.jalsatec.users/shared_prefs/AppPreferences.xml");
		try {
			// If the lookup fails, appversion stays 0, and lastVersion < appversion then fails for
			// any stored version of 0 or more.
			appversion = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			appversion = 0;
		}

		// First run: seed ad_every, max_offers and searches with their defaults, and record the
		// installed version.
		if (!path.exists()) {

			// Assigns the cache here because this branch does not go through getAppPreferences.
			appPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putInt("ad_every", APP_AD_EVERY);
			editor.putInt("max_offers", MAX_OFFERS);
			editor.putInt("searches", SEARCHES);
			editor.putInt("appversion", appversion);
			editor.commit();
		} else {
			// Must run before the edit below: getAppVersion goes through getAppPreferences, which
			// fills the cached appPreferences that the edit uses.
			int lastVersion = getAppVersion(context);
			// Upgrade: when the stored appversion is lower than the installed versionCode, the
			// same three defaults are rewritten once, and the new version is recorded. This
			// overwrites any values changed since.
			if (lastVersion < appversion) {
				SharedPreferences.Editor edit = appPreferences.edit();
				edit.putInt("ad_every", APP_AD_EVERY);
				edit.putInt("max_offers", MAX_OFFERS);
				edit.putInt("searches", SEARCHES);
				edit.putInt("appversion", appversion);
				edit.commit();
			}
		}

	}

	/**
	 * Opens AppPreferences on the first call and returns the same handle afterwards; the session
	 * and user getters follow the same pattern.
	 */
	public static SharedPreferences getAppPreferences(Context context) {
		if (appPreferences == null) {
			appPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		}

		return appPreferences;
	}

	public static int getAdEvery(Context context) {
		SharedPreferences appPreferences = ManagePreferences.getAppPreferences(context);
		return appPreferences.getInt("ad_every", APP_AD_EVERY);
	}

	public static int getMaxOffers(Context context) {
		SharedPreferences appPreferences = ManagePreferences.getAppPreferences(context);
		return appPreferences.getInt("max_offers", MAX_OFFERS);
	}

	public static int getAppVersion(Context context) {
		SharedPreferences appPreferences = ManagePreferences.getAppPreferences(context);
		return appPreferences.getInt("appversion",0);
	}

	public static int getSearches(Context context){
		SharedPreferences appPreferences = ManagePreferences.getAppPreferences(context);
		return appPreferences.getInt("searches", SEARCHES);
	}

	public static SharedPreferences getSessionPreferences(Context context) {
		if (sessionPreferences == null) {
			sessionPreferences = context.getSharedPreferences("SessionPreferences", Context.MODE_PRIVATE);
		}

		return sessionPreferences;
	}

	public static SharedPreferences getUserPreferences(Context context) {
		if (userPreferences == null) {
			userPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		}

		return userPreferences;
	}

	/**
	 * A session is open only when posid is non-zero and auth_user, login and email are all
	 * present, e.g. posid 0 returns false even with every string set.
	 */
	public static boolean isLoggedIn(Context context) {
		SharedPreferences sessionPrefs = ManagePreferences.getSessionPreferences(context);
		if (sessionPrefs.getInt("posid", 0) == 0) {
			return false;
		}

		if (sessionPrefs.getString("auth_user", null) == null) {
			return false;
		}
		if (sessionPrefs.getString("login", null) == null) {
			return false;
		}
		if (sessionPrefs.getString("email", null) == null) {
			return false;
		}

		return true;

	}

	/**
	 * Overwrites all twelve session keys with the current User values; isLoggedIn is true
	 * afterwards only if posid, auth_user, login and email were set on User.
	 */
	public static void startSession(Context context) {
		SharedPreferences sessionPrefs = ManagePreferences.getSessionPreferences(context);

		SharedPreferences.Editor editor = sessionPrefs.edit();

		editor.putInt("posid", User.getPosid());
		editor.putString("name", User.getName());
		editor.putString("lastname", User.getLastName());
		editor.putInt("area", User.getProfesionalarea());
		editor.putString("login", User.getLogin());
		editor.putString("email", User.getEmail());
		editor.putString("especialidad", User.getEspecialidad());
		editor.putString("auth_user", User.getAuth_user());
		editor.putString("photo", User.getPhotoFilePath());
		editor.putString("confirmed", User.getConfirmed());
		editor.putString("updateDate", User.getUpdateDate());
		editor.putInt("country", User.getDirPais());

		editor.commit();
	}

	/**
	 * Removes the same twelve keys startSession writes, so isLoggedIn returns false, then clears
	 * register_completed from AppPreferences while other settings remain.
	 */
	public static void closeSession(Context context) {
		SharedPreferences sessionPrefs = ManagePreferences.getSessionPreferences(context);

		SharedPreferences.Editor editor = sessionPrefs.edit();

		editor.remove("posid");
		editor.remove("name");
		editor.remove("lastname");
		editor.remove("area");
		editor.remove("login");
		editor.remove("email");
		editor.remove("especialidad");
		editor.remove("auth_user");
		editor.remove("photo");
		editor.remove("confirmed");
		editor.remove("updateDate");
		editor.remove("country");

		editor.commit();

		appPreferences = ManagePreferences.getAppPreferences(context);
		editor = appPreferences.edit();
		editor.remove("register_completed");
		editor.commit();

	}

	public static String getSessionName(Context context) {
		SharedPreferences sp = ManagePreferences.getSessionPreferences(context);
		return sp.getString("name", null);
	}

	public static String getSessionLastName(Context context) {
		SharedPreferences sp = ManagePreferences.getSessionPreferences(context);
		return sp.getString("lastname", null);
	}

	/**
	 * Returns 0 when no country is stored.
	 */
	public static Integer getSessionCountry(Context context) {
		SharedPreferences sp = ManagePreferences.getSessionPreferences(context);
		return sp.getInt("country", 0);
	}

	/**
	 * devid is kept in AppPreferences, so closeSession leaves it in place; returns null until a
	 * value is stored.
	 */
	public static String getDeviceId(Context context) {
		SharedPreferences sp = ManagePreferences.getAppPreferences(context);
		return sp.getString("devid",null);
	}

	public static String getSessionPhoto(Context context) {
		SharedPreferences sp = ManagePreferences.getSessionPreferences(context);
		return sp.getString("photo", null);
	}

	public static String getSessionConfirmed(Context context) {
		SharedPreferences sp = ManagePreferences.getSessionPreferences(context);
		return sp.getString("confirmed", null);
	}
}

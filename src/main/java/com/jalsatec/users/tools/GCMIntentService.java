/*
 * Turns an incoming GCM push into a system notification that opens MainActivity. onHandleIntent
 * checks connectivity and passes only regular messages with extras to mostrarNotification.
 * mostrarNotification chooses the extras for the tap intent based on the "tipo" value. When
 * online, it also starts AsyncTaskLoadData, which seeds app preferences and counts countries in
 * the background, then rebuilds the static User fields from session preferences on the main
 * thread.
 */
package com.jalsatec.users.tools;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jalsatec.users.MainActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.database.models.Generic;
import com.jalsatec.users.database.models.Paises;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	/**
	 * Written by AsyncTaskLoadData's background step with the Paises row count; stays 0 if that
	 * count throws SQLiteException.
	 */
	private Integer rows = 0;
	/**
	 * Fixed id: each notify() with it replaces the previous alert, so only the latest push is
	 * visible.
	 */
	private static final int NOTIF_ALERTA_ID = 1;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Called first; mostrarNotification later reads Utils.isConnectionAvailable to decide
		// whether to load data.
		Utils.getConnectivityStatus(this);

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		// Other GCM message types, and empty extras, produce no notification.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				mostrarNotification(extras);
			}
		}
		// Reached on every path, shown notification or not, so the wakeful start of this intent is
		// always closed.
		GCMBroadcastReceiver.completeWakefulIntent(intent);

	}

	private void mostrarNotification(Bundle extras) {
		// Without a non-null "tipo" nothing is shown; this check also keeps tipo non-null for the
		// equals calls below.
		if (extras.containsKey("tipo") && extras.getString("tipo")!=null) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_e)
					.setContentTitle("Empléate")
					.setContentText(extras.getString("message"));
			mBuilder.setAutoCancel(true);
			Intent resultIntent = new Intent(this, MainActivity.class);
			String tipo=extras.getString("tipo");
			resultIntent.putExtra("tipo", tipo);

			// Loading is independent of the notification: offline, only a toast appears, and the
			// notification is still posted.
			if (Utils.isConnectionAvailable) {
				AsyncTaskLoadData dataAsyncTask = new AsyncTaskLoadData(this);
				dataAsyncTask.execute();
			} else {
				Toast.makeText(this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
			}

			// Info push: the text is forwarded to MainActivity, and User's country is set from the
			// stored "paiid", e.g. "3" gives 3, or 0 when the key is absent.
			if (tipo.equals(Utils.NOTIF_TYPE_INFO)) {//*nueva oferta*//
				resultIntent.putExtra("message", extras.getString("message"));
				SharedPreferences up = ManagePreferences.getUserPreferences(getBaseContext());
				if (up.contains("paiid")) {
					User.setPais(Integer.valueOf(up.getString("paiid","0")));
				}else{
					User.setPais(0);
				}

			} else if (tipo.equals(Utils.NOTIF_TYPE_SEARCH)) {//*nueva busqueda*//
				// Search push: the keyword arrives in "ofeid" and is forwarded only when
				// non-empty. Country, area and state filters are reset to "0" under ACTION_SEARCH.
				// Any other tipo opens MainActivity with just "tipo".
				String palabraClave=extras.getString("ofeid");
				if(palabraClave != null && !palabraClave.isEmpty()){
					resultIntent.putExtra("palabra_clave",palabraClave);
				}
				resultIntent.putExtra("pais","0");
				resultIntent.putExtra("area","0");
				resultIntent.putExtra("estado","0");
				resultIntent.setAction(Intent.ACTION_SEARCH);
				resultIntent.putExtra("busqueda_notif",true);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so a tap opens MainActivity with the newest push's data.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
		}

	}

	/*
	 * Carga en segundo plano las preferencias de la app y restaura los datos
	 * de la sesion del usuario.
	 */
	public class AsyncTaskLoadData extends AsyncTask<Void, Integer, Void>{
		Context mContext;

		AsyncTaskLoadData(Context context){
			mContext = context;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				ManagePreferences.setAppPreferences(getBaseContext());
				Paises paises = new Paises(mContext);
				// The count goes into the outer service's rows field.
				rows = paises.count();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {

			// User is restored only when a country "paiid" is stored and isLoggedIn holds. Each
			// field is copied only if its key exists; otherwise the current User value stays.
			SharedPreferences up = ManagePreferences.getUserPreferences(mContext);
			if (up.contains("paiid")) {

				if (ManagePreferences.isLoggedIn(mContext)) {
					SharedPreferences sp = ManagePreferences.getSessionPreferences(mContext);
					User.setAuth_user(sp.getString("auth_user",	null));

					if (sp.contains("posid")) {
						User.setPosid(sp.getInt("posid", 0));
					}

					if (sp.contains("email")) {
						User.setEmail(sp.getString("email", null));
					}

					if (sp.contains("name")) {
						User.setName(sp.getString("name", null));
					}

					if (sp.contains("lastname")) {
						User.setLastName(sp.getString("lastname", null));
					}

					if (sp.contains("area")) {
						User.setProfesionalarea(sp.getInt("area", 0));
					}

					if (sp.contains("login")) {
						User.setLogin(sp.getString("login", null));
					}

					if (sp.contains("especialidad")) {
						User.setEspecialidad(sp.getString("especialidad", null));
					}

					if (sp.contains("photo")) {
						// The session "photo" value is the file path saved by
						// ManagePreferences.startSession.
						User.setPhotoURL(sp.getString("photo", null));
					}

					if (sp.contains("country")) {
						User.setDirPais(sp.getInt("country", 0));
					}

					if (sp.contains("posid")) {
						User.setPosid(sp.getInt("posid", 0));
					}

				}
				// Country comes from user preferences, not the session, so it is set for
				// logged-out users too.
				User.setPais(Integer.valueOf(up.getString("paiid","0")));
				new Generic(mContext);
			}else{
				// Generic is constructed in both branches; in the first, this happens after the
				// User fields are set.
				new Generic(mContext);
			}
		}
	}	/* AsyncLoadData */
}

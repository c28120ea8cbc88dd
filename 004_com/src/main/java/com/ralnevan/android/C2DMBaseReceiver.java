/*
 * Routes incoming push intents by region and turns them into stored registration IDs, in-app queue
 * entries, listener callbacks or status bar notifications. The region comes from ServerConfig, and
 * when that throws SDKException it comes from the stored "XMPP_REGION" preference, which defaults
 * to "CN". JP and TW dispatch on the C2DM REGISTRATION and RECEIVE actions, while CN treats every
 * intent as a message. A message goes to the queue and listener when a current activity is alive
 * and not finishing; otherwise it becomes a status bar notification. The static _context captured
 * in onReceive is later read by extractPayloadFromIntent, so that method relies on a prior
 * broadcast.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.sydelix.androidpn.client.NotifacationQueue;
import com.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A basic BroadcastReceiver which handles Google's C2DM REGISTRATION and RECEIVE
 * intents and passes received messages to the RemoteNotificationListener.
 *
 */
public class C2DMBaseReceiver extends BroadcastReceiver {

    /**
     * Values of the payload "style" field; only STYLE_LARGEICON is compared against, so any other
     * value, including STYLE_NORMAL, selects the normal layout.
     */
    public static final String STYLE_NORMAL     = "normal";
    public static final String STYLE_LARGEICON  = "largeIcon";

    private static final String TAG = "C2DMBaseReceiver";

    /**
     * Name of the private SharedPreferences file that holds the C2DM registration ID under
     * REGISTRATION_ID_KEY.
     */
    private static final String PREFERENCE              = "com.google.android.c2dm";
    private static final String REGISTRATION_ID_KEY     = "dm_registration";

    /**
     * Used together with the collapse key as the notification tag, so a new message with the same
     * collapse key replaces the earlier one, while different keys appear side by side.
     */
    public static final int C2DM_BASE_RECEIVER_NOTIFICATION_ID = 1;

    /**
     * Overwritten on every broadcast and read by extractPayloadFromIntent to open preferences; it
     * stays null until the first onReceive.
     */
    private static Context _context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.i(TAG, "Received Intent: " + intent.toString());
        // Stored before dispatch because extractPayloadFromIntent, reached through _handleMessage,
        // builds its PreferencesUtils from this field.
        _context = context;

        try {
            // JP and TW act only on the two C2DM actions and ignore any other action; CN handles
            // every intent as a message; any other region does nothing.
            Region region = ServerConfig.getInstance().getRegion();
            if (region == Region.JP || region == Region.TW) {
                if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
                {
                    _handleRegistration(context, intent);
                } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    _handleMessage(context, intent);
                }
            } else if (region == Region.CN) {
                _handleMessage(context, intent);
            }
        } catch (SDKException e) {
            // Fallback used when ServerConfig cannot provide a region: the region name is read
            // from preferences, and an unset value counts as "CN", which sends the intent straight
            // to _handleMessage.
            PreferencesUtils pUtils = new PreferencesUtils(_context);
            String region = pUtils.getCommonString("XMPP_REGION", "CN");

            if (region.equals(Region.JP.name()) || region.equals(Region.TW.name())) {
                if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
                {
                    _handleRegistration(context, intent);
                } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    _handleMessage(context, intent);
                }
            } else if (region.equals(Region.CN.name())) {
                _handleMessage(context, intent);
            }
        }
    }

    /**
     * Single listener slot shared by all receiver instances; setListener replaces any earlier
     * listener, and null stops delivery.
     */
    private static RemoteNotification.RemoteNotificationListener _listener = null;

    public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
        _listener = listener;
    }

    /**
     * Gets the Google Android device's registration ID associated with C2DM.
     * <p>
     * Returns an empty string if no registration ID is stored or the region
     * does not use C2DM.
     *
     * @return C2DM device registration ID
     */
    public static String getRegistrationId() {
        // The context is taken from the current activity rather than passed in, so this static
        // getter can be called without one.
        Context context = Ralnevan.getCurrentActivity().getApplicationContext();

        try {
            // Only JP and TW keep a C2DM registration; every other region returns an empty string
            // without touching preferences.
            Region region = ServerConfig.getInstance().getRegion();

            if (region == Region.JP || region == Region.TW) {
                String registrationId = "";
                if (context != null) {
                    // Mode 0 is Context.MODE_PRIVATE; an absent key yields "", which the length
                    // check below logs as having no stored key.
                    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, 0);
                    registrationId = prefs.getString(REGISTRATION_ID_KEY, "");
                    if (registrationId.length() > 0) {
                        MLog.v(TAG, "Got stored C2DM registration key.");
                    } else {
                        MLog.v(TAG, "No stored C2DM registration key to be recovered.");
                    }
                }
                else {
                    MLog.v(TAG, "Context == null");
                }
                return registrationId;
            } else {
                return "";
            }
        } catch (SDKException e) {
            // Same logic as the branch above, but the region comes from the stored "XMPP_REGION"
            // preference, defaulting to "CN", which returns "".
            PreferencesUtils pUtils = new PreferencesUtils(context);
            String region = pUtils.getCommonString("XMPP_REGION", "CN");

            if (region.equals(Region.JP.name()) || region.equals(Region.TW.name())) {
                String registrationId = "";
                if (context != null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, 0);
                    registrationId = prefs.getString(REGISTRATION_ID_KEY, "");
                    if (registrationId.length() > 0) {
                        MLog.v(TAG, "Got stored C2DM registration key.");
                    } else {
                        MLog.v(TAG, "No stored C2DM registration key to be recovered.");
                    }
                }
                else {
                    MLog.v(TAG, "Context == null");
                }
                return registrationId;
            } else {
                return "";
            }
        }
    }

    /**
     * Sets the Google Android device's registration Id string associated with C2DM.
     * @param context is the application's context
     * @param registrationId which is the new id string for C2DM
     */
    protected static void setRegistrationId(Context context, String registrationId) {
        // Writes only in JP or TW; in any other region the call returns without storing anything.
        // commit() writes synchronously before the log line.
        try {
            Region region = ServerConfig.getInstance().getRegion();
            if (region == Region.JP || region == Region.TW) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(REGISTRATION_ID_KEY, registrationId);
                editor.commit();
                MLog.v(TAG, "C2DM registration key set");
            }
        } catch (SDKException e) {
            PreferencesUtils pUtils = new PreferencesUtils(context);
            String region = pUtils.getCommonString("XMPP_REGION", "CN");

            if (region.equals(Region.JP.name()) || region.equals(Region.TW.name())) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(REGISTRATION_ID_KEY, registrationId);
                editor.commit();
                MLog.v(TAG, "C2DM registration key set");
            }
        }
    }

    /**
     * Shows the received message as a status bar notification while the root
     * activity is paused.
     *
     * This method will read the style from the payload, the styles are normal and largeIcon,
     * each of which uses its own notification layout.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        // Defaults used if the package lookup throws: an empty title and an icon of -1, which
        // fails the smallIcon > 0 test below, so no notification is posted.
        CharSequence contentTitle   = "";
        int smallIcon = -1;
        try {
            // NOTE: The ApplicationInfo may be null. It just happen.
            contentTitle    = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null ? context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)) : "";
            smallIcon       = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null ? context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon : -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Parsing the NOTIFICATION Payload. Notable keys are collapseKey, message & extras.
        RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        // A null payload means the stored region is unknown or the CN JSON could not be parsed, so
        // nothing is shown.
        if (payload == null) {
            return;
        }

        // Text shown in the notification.
        CharSequence contentText    = payload.getMessage();

        // The icon is shown as the small picture on the top left hand corner
        // of the status bar.
        if (smallIcon > 0 && Ralnevan.isRootActivityPaused()) {
            // Reached only when the application icon is valid and the root activity is paused;
            // otherwise the message is dropped here after parsing.
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification n = new Notification(smallIcon, contentText, System.currentTimeMillis());
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent that relaunches the app's launch activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Clearing defaults means no default sound, vibration or lights are added.
            n.defaults = 0;

            int layout = 0;
            // Resource IDs are looked up by name in the application's resources.
            int imageId     = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            int titleId     = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            int textId      = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            int timeId      = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());

            String currentDateTimeString = "";

            // According to the style returned by payload, the layout for notification are different.
            if (STYLE_LARGEICON.equals(payload.getStyle())) {
                layout = context.getResources().getIdentifier("ralnevan_notification_largeicon", "layout", context.getPackageName());
                // largeIcon shows date and time in the platform's default short format, while the
                // normal style shows the time only, formatted with "h:mm a", e.g. 3:07 PM.
                currentDateTimeString  = DateFormat.getInstance().format(new Date());
            } else {
                layout = context.getResources().getIdentifier("ralnevan_notification_normal", "layout", context.getPackageName());
                SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
                currentDateTimeString = dateFormat.format(new Date(System.currentTimeMillis()));
            }

            // The custom RemoteViews layout needs API level 9 or higher, a found layout, all four
            // view IDs, and either a non-empty icon URL or the largeIcon style. For example, a
            // normal-style payload with an empty iconUrl uses setLatestEventInfo.
            if (Build.VERSION.SDK_INT >= 9 && layout > 0 && imageId > 0 && titleId > 0 && textId > 0 && timeId > 0 && (payload.getIconUrl() != null && payload.getIconUrl().length() > 0 || STYLE_LARGEICON.equals(payload.getStyle()))) {
                RemoteViews contentView = null;
                contentView = new RemoteViews(context.getPackageName(), layout);

                // Choose from applet's own drawable or download from URL.
                if (payload.getIconUrl() == null || payload.getIconUrl().length() == 0) {
                    contentView.setImageViewResource(imageId, smallIcon);
                } else {
                    // The image is downloaded on the calling thread before the notification is
                    // posted; _fetchImage returns null on any failure, and the app icon is then
                    // used instead.
                    Bitmap bm = _fetchImage(payload.getIconUrl());
                    if (bm != null) {
                        contentView.setImageViewBitmap(imageId, bm);
                    } else {
                        MLog.e(TAG,"Invalid icon URL: " + payload.getIconUrl());
                        contentView.setImageViewResource(imageId, smallIcon);
                    }
                }

                // The title is the application label found at the start of the method, or "" if
                // the lookup failed.
                contentView.setTextViewText(titleId, contentTitle);
                contentView.setTextViewText(textId, contentText);
                contentView.setTextViewText(timeId, currentDateTimeString);

                n.contentView = contentView;
                n.contentIntent = contentIntent;
            } else {
                n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            }

            // Send the notification.
            notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);
            PreferencesUtils pUtils = new PreferencesUtils(context);
            // Unlike the rest of the class, the region here is read only from preferences, without
            // a default value.
            Region region = Region.fromString(pUtils.getCommonString("XMPP_REGION"));
            if (region == Region.CN) {
                // Acknowledge to the server that the notification was shown.
                final Object id =  payload.getId();
                new Thread() {
                    public void run() {
                        NotificationCountRecord.requestNotificationCenterNotified(id.toString());
                    }
                }.start();
            }
        }
    }

    /**
     * Extract payload from Bundle.
     *
     * @param bundle which is intent's Bundle.
     * @param key which is bundle key
     * @param defaultValue which is default value to return if no value for the key found
     * @return the value for the key, or defaultValue
     */
    private static String _getStringFromBundle(Bundle bundle, String key, String defaultValue) {
        // Bundle.getString returns null both for an absent key and for a non-string value, so
        // either case yields defaultValue.
        String out = bundle.getString(key);
        if (out == null) { out = defaultValue; }
        return out;
    }

    /**
     * Builds a RemoteNotificationPayload from the Intent's extras, or returns
     * null if the region is unknown or the payload cannot be parsed.
     *
     */

    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Region region = null;

        // The region is read only from the "XMPP_REGION" preference, defaulting to "CN"; a value
        // other than JP, CN or TW leaves region null and returns null.
        PreferencesUtils pUtils = new PreferencesUtils(_context);
        String region_ = pUtils.getCommonString("XMPP_REGION", "CN");

        if (region_.equals(Region.JP.name())) {
            region = Region.JP;
        } else if (region_.equals(Region.CN.name())) {
            region = Region.CN;
        } else if (region_.equals(Region.TW.name())) {
            region = Region.TW;
        }

        if (region == Region.JP || region == Region.TW) {
            // JP and TW payloads arrive as flat string extras; each missing key falls back to its
            // default, e.g. an absent "style" becomes STYLE_NORMAL.
            String message          = _getStringFromBundle(bundle, "message", "");
            String style		    = _getStringFromBundle(bundle, "style", STYLE_NORMAL);
            String sound            = _getStringFromBundle(bundle, "sound", "");
            String collapseKey      = _getStringFromBundle(bundle, "collapseKey", "");
            String iconUrl          = _getStringFromBundle(bundle, "iconUrl", "");

            Bitmap drawable     = null;
            Map<String,String> extras = new HashMap<String, String>();

            RemoteNotificationPayload payload = new RemoteNotificationPayload(message);

            payload.setStyle(style);
            payload.setCollapseKey(collapseKey);
            payload.setIconUrl(iconUrl);
            payload.setSound(sound);

            try {
                // The "extras" extra holds a JSON object string, and each value is stored as
                // optString text. For example, {"a":1} becomes a→"1". If parsing fails, the
                // payload is still returned with an empty extras map.
                JSONObject ralnevanPayload      = new JSONObject(_getStringFromBundle(bundle, "extras", "{}"));
                for( Iterator<String> keys = (Iterator<String>)ralnevanPayload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    String val = ralnevanPayload.optString(key);
                    if (val != null) {
                        extras.put(key, val);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            payload.setExtras(extras);
            return payload;
        } else if (region == Region.CN) {
            // CN sends the whole payload as one JSON string under NOTIFICATION_MESSAGE; an absent
            // key yields "", which fails to parse and ends in the null return below.
            String payloadStr = _getStringFromBundle(bundle, "NOTIFICATION_MESSAGE", "");

            try {
                JSONObject payloadObj = new JSONObject(payloadStr);
                String style = payloadObj.optString("style", STYLE_NORMAL);
                String iconUrl = payloadObj.optString("iconUrl", "");
                String collapseKey = payloadObj.optString("collapseKey","");
                String message = payloadObj.optString("message","");
                String pn_id = payloadObj.optString("pn_id", "");

                // The raw JSON text goes to the constructor, and the message is then set
                // separately from its "message" field.
                RemoteNotificationPayload payload = new RemoteNotificationPayload(payloadStr);
                payload.setStyle(style);
                payload.setMessage(message);
                payload.setCollapseKey(collapseKey);
                payload.setIconUrl(iconUrl);
                payload.setId(pn_id);

                Map<String,String> extras = new HashMap<String, String>();
                try {
                    // "extras" may be a nested object, whose text optString returns and which is
                    // parsed again here. An inner failure leaves the extras empty, but the payload
                    // is still returned.
                    JSONObject ralnevanPayload      = new JSONObject(payloadObj.optString("extras", "{}"));
                    for( Iterator<String> keys = (Iterator<String>)ralnevanPayload.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        String val = ralnevanPayload.optString(key);
                        if (val != null) {
                            extras.put(key, val);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                payload.setExtras(extras);
                return payload;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // Reached only when the outer NOTIFICATION_MESSAGE JSON fails to parse.
            return null;
        } else {
            // Unknown region.
            return null;
        }
    }

    private void _showAlert(Context context, String message) {
        if (context != null) {
            // The dialog is built on the current activity, not on the passed context, which is
            // only tested for null; the OK button only dismisses it.
            AlertDialog alertDialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity()).create();
            alertDialog.setTitle(TAG);
            alertDialog.setMessage(message);

            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int wich) {
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Handles the result of a C2DM registration. An error extra is checked first, then the
     * unregistered flag, and only then is a new ID stored.
     */
    private void _handleRegistration(final Context context, Intent intent) {
        final String registration = intent.getStringExtra("registration_id");

        if (intent.getStringExtra("error") != null) {
            MLog.e(TAG, "Error on registration:" + intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            // Unregistered, can be ignored.
            MLog.v(TAG, "Unregistered.");
        } else if (registration != null) {
            // setRegistrationId checks the region again and stores the ID only for JP or TW.
            setRegistrationId(context, registration);
            MLog.d(TAG, "Registration ID set: " + registration);
        }
    }

    private void _handleMessage(final Context context, final Intent intent) {
        Activity currentActivity = Ralnevan.getCurrentActivity();
        // A live, non-finishing activity gets in-app handling; otherwise a status bar notification
        // is attempted, which itself requires the root activity to be paused.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            try {
                Region region = ServerConfig.getInstance().getRegion();
                if (region == Region.TW) {
                    // TW queues the parsed payload and then rebuilds the intent with the payload's
                    // JSON under NOTIFICATION_MESSAGE, so the listener receives the same shape
                    // that CN delivers natively.
                    RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
                    NotifacationQueue.getInstance().offer(payload);
                    NotifacationQueue.getInstance().scheduleView();
                    // Update Intent to support payload change
                    Intent _intent = new Intent();
                    _intent.putExtra("NOTIFICATION_MESSAGE", payload.toJsonObject().toString());
                    _notificationOccurred(context, _intent);

                } else if (region == Region.CN) {
                    // CN queues the payload and passes the original intent, which already carries
                    // NOTIFICATION_MESSAGE.
                    RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
                    NotifacationQueue.getInstance().offer(payload);
                    NotifacationQueue.getInstance().scheduleView();
                    _notificationOccurred(context, intent);
                } else if (region == Region.JP) {
                    // JP skips the queue and hands the raw intent straight to the listener.
                    _notificationOccurred(context, intent);
                }
            } catch (SDKException e) {
                // If ServerConfig throws here, there is no preference fallback as in onReceive;
                // the exception is printed and the message is not delivered.
                e.printStackTrace();
            }
        } else {
            displayStatusBarNotification(context, intent);
        }
    }

    private void _notificationOccurred(Context context, Intent intent) {
        _notifyListenersOfReceive(context, intent);
    }

    /**
     * Opens an HTTP connection and decodes the stream into a Bitmap. A malformed URL or any other
     * error is logged and returns null, and so does a stream that BitmapFactory cannot decode.
     */
    private static Bitmap _fetchImage(String urlStr) {
        URL imageURL;
        Bitmap bm = null;
        try {
            imageURL = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)imageURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException me) {
            MLog.e(TAG,"Image URL is malformed: " + urlStr);
            me.printStackTrace();
        } catch (Exception ex) {
            MLog.e(TAG,"Image not found at URL: " + urlStr);
            ex.printStackTrace();
        }

        return bm;
    }

    private static void _notifyListenersOfReceive(Context context, Intent intent) {
        // With no registered listener, the message is dropped without notice.
        if (_listener != null) {
            _listener.handleReceive(context, intent);
        }
    }
}

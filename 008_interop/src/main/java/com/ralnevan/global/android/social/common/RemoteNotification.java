package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The completion callbacks of the RemoteNotification calls: each reports the call's status and error, then its results if it has any.
 */
public class RemoteNotification
{
    public interface IGetRemoteNotificationsEnabledCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, boolean result);
    }

    public interface ISetRemoteNotificationsEnabledCallback
    {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface ISendToUserCallback
    {
        /**
         * Named a, unlike the onComplete of the other two callbacks here.
         */
        void a(SimpleAPIStatus status, Error error, RemoteNotificationResponse result);
    }
}

package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The completion callbacks of the People calls: each reports the call's status and error, then its results if it has any.
 */
public class People
{
    /**
     * Only this call returns a list; the other two give one User.
     */
    public interface IGetUsersCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<User> result);
    }

    public interface IGetUserCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, User result);
    }

    public interface IGetCurrentUserCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, User result);
    }
}

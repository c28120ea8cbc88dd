package com.ralnevan.global.android.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the SDK's notifications to the observers registered for their names.
 */
public class NotificationCenter
{
    /**
     * Calls every observer of the notification name with its own id and the payload.
     */
    public static void post(String name, Object payload)
    {
        List<Map.Entry<Long, __private.Observer>> observers;
        synchronized (__private.observers)
        {
            // Copied under the lock, so callbacks run without it and may add or remove observers
            // meanwhile.
            observers = new ArrayList<Map.Entry<Long, __private.Observer>>(__private.observers.entrySet());
        }
        for (Map.Entry<Long, __private.Observer> entry : observers)
        {
            // Exact, case-sensitive match; observers run in the order they were first added.
            if (entry.getValue().name.equals(name))
                entry.getValue().callback.a(entry.getKey(), payload);
        }
    }

    /**
     * The registry the native interop adds observers to and removes them from by id.
     */
    public static class __private
    {
        static final Map<Long, Observer> observers = new LinkedHashMap<Long, Observer>();

        public interface IRalnevanNotificationObserverCallback
        {
            void a(long id, Object payload);
        }

        static final class Observer
        {
            final String name;
            final IRalnevanNotificationObserverCallback callback;

            Observer(String name, IRalnevanNotificationObserverCallback callback)
            {
                this.name = name;
                this.callback = callback;
            }
        }

        /** Adds the observer of the notification name under the id. */
        public static void a(long id, String name, IRalnevanNotificationObserverCallback callback)
        {
            synchronized (observers)
            {
                // An id already in use has its observer replaced but keeps its place in the order.
                observers.put(id, new Observer(name, callback));
            }
        }

        /** Removes the observer added under the id. */
        public static void a(long id)
        {
            synchronized (observers)
            {
                // An unknown id leaves the registry unchanged.
                observers.remove(id);
            }
        }
    }
}

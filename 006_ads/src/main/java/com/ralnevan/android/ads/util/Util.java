package com.ralnevan.android.ads.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;

import java.util.Locale;

/**
 * Util class.
 */

public abstract class Util
{
    private static final String TAG = "Util";

    /**
     * Gets a String from a string resource, given an identifier.
     */
    public static String getString(Context context, String strIdentifier)
    {
        int id = getId(context, strIdentifier);
        // getIdentifier returns 0 when no matching resource exists, so 0 means not found and the
        // method returns null.
        if (0 != id)
        {
            return context.getString(id);
        }
        else
        {
            return null;
        }
    }


    public static boolean getBool(Context context, String boolIdentifier, boolean defaultBool)
    {
        // The lookup uses resource type "bool". defaultBool is returned only when no such resource
        // exists.
        int id = getId(context, boolIdentifier, "bool");
        if (id != 0)
        {
            return context.getResources().getBoolean(id);
        }
        else
        {
            return defaultBool;
        }
    }

    /**
     * Gets an identifier from a string resource.
     */
    public static int getId(Context context, String identifier)
    {
        return getId(context, identifier, "string");
    }

    /**
     * Gets an identifier from a string resource with the specified resource type (string, bool, etc)
     */
    public static int getId(Context context, String identifier, String resourceType)
    {
        // This builds a fully qualified name of the form "package:type/name" in the app's own
        // package, so the separate type and package arguments are passed as null.
        return context.getResources().getIdentifier(String.format(Locale.getDefault(), "%s:%s/%s", context.getPackageName(), resourceType, identifier), null, null);
    }

    public static Integer getInt(Context context, String intIdentifier)
    {
        // Integer values are read from string resources, not integer resources. A missing or
        // non-numeric string yields null rather than an exception.
        String value = Util.getString(context, intIdentifier);
        Integer intValue = null;
        if (null != value)
        {
            try
            {
                intValue = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                intValue = null;
            }
        }
        return intValue;
    }

    /**
     * Get the current package's version number.  This is the value the
     * <manifest> tag's android:versionName attribute in the manifest.
     * @param context The context of the current thread.
     * @return The version as a string, or "" if this could not be read
     *          for some reason.
     */
    public static String getAppVersion(Context context)
    {
        try
        {
            // Get the version text.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, "Package not found: " + context.getPackageName(), e );
        }
        // This line is reached only after NameNotFoundException, giving "" instead of null.
        return "";
    }

    /**
     * Given a string, return a semi-desensitized string made of one asterisk per
     * character of the string, followed by the last numCharsToLeaveExposed characters
     * of the string, for readability.
     * @param fullText The text to desensitize.
     * @param numCharsToLeaveExposed The number of last characters to leave exposed.
     * @return A new string with the full text desensitized, could be of unequal
     * length to the original fullText.
     */
    public String semiDesensitize(String fullText, int numCharsToLeaveExposed)
    {
        // Don't try desensitizing, if there's nothing to process.
        if ((null == fullText) || (fullText.length() <= 0))
        {
            // Null and empty input are returned unchanged.
            return fullText;
        }
        // Cap the number of characters to leave exposed at the absolute min.
        if (numCharsToLeaveExposed < 0)
        {
            // A negative count is clamped to 0, which masks the text without exposing any
            // characters.
            numCharsToLeaveExposed = 0;
        }
        // Initialize the StringBuffer so it's large enough so it doesn't have to keep
        // resizing itself during this operation.
        final int stringLength = fullText.length();
        final StringBuffer outStringBuffer = new StringBuffer(stringLength);
        // Mask every character of the string.
        for (int i = stringLength - 1; i >= 0; i--)
        {
            // One asterisk is written per character, so the output length is the full length plus
            // the exposed count. For example, "abcdefgh" with 2 gives "********gh".
            outStringBuffer.append( '*' );
        }
        // Now append the final piece of "fullText" to the end of the string buffer.
        outStringBuffer.append(fullText, stringLength - numCharsToLeaveExposed, stringLength);
        // Return the string version of this.
        return outStringBuffer.toString();
    }

    public String semiDesensitize(String fullText)
    {
        if (fullText != null)
        {
            // A quarter of the length is exposed, truncated toward zero. For example, 8 characters
            // expose 2, and 3 characters expose 0.
            return semiDesensitize(fullText, (int)(fullText.length() * 0.25D));
        }
        else
        {
            return fullText;
        }
    }
}

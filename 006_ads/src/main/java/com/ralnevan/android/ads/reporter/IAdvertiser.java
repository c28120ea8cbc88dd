package com.ralnevan.android.ads.reporter;

import android.content.Context;

/**
 * Generic ad SDK specific implementation. All ad SDK implementations must implement this interface.
 */
public interface IAdvertiser {

    /**
     * Configure ad reporter.
     * @return Return true upon successful configuration.
     */
    public boolean configure(Context context, boolean autodetect, boolean shouldUseVerboseLogging);

    /**
     * Special flag to determine if logging is enabled for an ad reporter.
     * @return Return true if logging should be enabled.
     */
    public boolean isLoggingEnabled();

    /**
     * Retrieve the ad reporter info string.
     * @param shouldIncludePluginVersion If true, then will include plugin version at end of string.
     * @return Returns a short string in the format of "<AD PARTNER> (<PLUGIN VERSION#>)".
     */
    public String getInfoString(boolean shouldIncludePluginVersion);

}

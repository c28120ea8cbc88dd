package com.ralnevan.android.ads.log;

/**
 * This interface defines Analytics logging routines.
 */
public interface IAtlLogger
{
    /**
     * Each type maps in AtlLogImpl to a log level and to whether it needs logging to be enabled. A
     * new constant must be added to that switch, or it is never logged.
     */
    public enum MessageType
    {
        GeneralDebug,
        GeneralInfo,
        GeneralWarning,
        GeneralError,
        Header,
        RequestResponseData,
        RequestResponseStatus,
        RequestResponseError,
        IntegrationPoint,
        APIEntryPoint,
        IntegrationProblem,
        IntegrationStatus,
        ConfigData,
        ConfigProblem,
        Event,
    }

    /**
     * Log an Analytics-related message.
     *
     * @param messageType The type of message being logged
     * @param tag An app-specific identifier for the message
     * @param message The message itself
     */
    void log(MessageType messageType, String tag, String message);

    /**
     * Log an Analytics-related message.
     *
     * @param messageType The type of message being logged
     * @param tag An app-specific identifier for the message
     * @param message The message itself
     * @param tr A Throwable (normally an exception) associated with the message
     */
    void log(MessageType messageType, String tag, String message, Throwable tr);

    /**
     * Log a development-related debugging statement.
     *
     * @param tag An app-specific identifier for the message
     * @param message The message itself
     */
    void atld(String tag, String message);
}

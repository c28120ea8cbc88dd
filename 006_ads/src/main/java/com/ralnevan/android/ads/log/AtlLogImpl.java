/*
 * Routes analytics log messages to Android's Log. Each message type is mapped to whether it may be
 * written and at what level, and the message is then written under a tag built from the caller's
 * tag and the type name. Five types (GeneralDebug, GeneralInfo, RequestResponseData,
 * APIEntryPoint, ConfigData) appear only after setAtlLoggingEnabled(true); the other ten always
 * appear. One lazily created instance is shared through getInstance, so the enabled flag applies
 * to the whole process. atld has an empty body, so development statements sent to it are dropped.
 */
package com.ralnevan.android.ads.log;

import android.util.Log;

/**
 * Default Analytics logging singleton.
 */
public class AtlLogImpl implements IAtlLogger
{
	/**
	 * Off by default, so the gated types are suppressed until logging is enabled.
	 */
	private boolean mAtlLoggingEnabled = false;
	private static AtlLogImpl mInstance = null;
	private static final boolean ATL_DEBUG_OUTPUT = false;

	private AtlLogImpl()
	{
	}

	/**
	 * Get the default Analytics logger.
	 */
	public static AtlLogImpl getInstance()
	{
		// Created on first use; later calls return the same object.
		if (mInstance == null)
		{
			mInstance = new AtlLogImpl();
		}
		return mInstance;
	}

	/**
	 * Control Analytics logging behavior.
	 */
	public void setAtlLoggingEnabled(boolean enabled)
	{
		mAtlLoggingEnabled = enabled;
	}

	/**
	 * Whether optional Analytics logging is enabled.
	 */
	public boolean getAtlLoggingEnabled()
	{
		return mAtlLoggingEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(MessageType messageType, String tag, String message)
	{
		// Passes a null throwable; the Log methods then print only the message.
		log(messageType, tag, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(MessageType messageType, String tag, String message, Throwable tr)
	{
		boolean allowMessageToBeLogged = false;
		int logLevel = Log.DEBUG;

		// A null messageType makes this switch throw NullPointerException.
		switch (messageType)
		{
			case GeneralDebug:
				allowMessageToBeLogged    = getAtlLoggingEnabled();
				logLevel                  = Log.DEBUG;
				break;
			case GeneralInfo:
				allowMessageToBeLogged    = getAtlLoggingEnabled();
				logLevel                  = Log.INFO;
				break;
			case GeneralWarning:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.WARN;
				break;
			case GeneralError:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.ERROR;
				break;
			case Header:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.INFO;
				break;
			case RequestResponseStatus:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.INFO;
				break;
			case RequestResponseError:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.ERROR;
				break;
			case RequestResponseData:
				allowMessageToBeLogged    = getAtlLoggingEnabled();
				logLevel                  = Log.DEBUG;
				break;
			case IntegrationPoint:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.DEBUG;
				break;
			case APIEntryPoint:
				allowMessageToBeLogged    = getAtlLoggingEnabled();
				logLevel                  = Log.DEBUG;
				break;
			case IntegrationProblem:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.ERROR;
				break;
			case ConfigData:
				allowMessageToBeLogged    = getAtlLoggingEnabled();
				logLevel                  = Log.DEBUG;
				break;
			case ConfigProblem:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.ERROR;
				break;
			case IntegrationStatus:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.DEBUG;
				break;
			case Event:
				allowMessageToBeLogged    = true;
				logLevel                  = Log.INFO;
				break;
            default:
                // do nothing
            	break;
		}

		if (allowMessageToBeLogged)
		{
			// For example, tag "AtlData" with GeneralInfo gives "ATL AtlData GeneralInfo".
			final String TAG = makeAtlTag(tag) + " " + messageType;

			switch (logLevel)
			{
				case Log.DEBUG:
					Log.d(TAG, message, tr);
					break;

				case Log.INFO:
					Log.i(TAG, message, tr);
					break;

				case Log.WARN:
					Log.w(TAG, message, tr);
					break;

				case Log.ERROR:
					Log.e(TAG, message, tr);
					break;

				case Log.VERBOSE:
					Log.v(TAG, message, tr);
					break;
                default:
                	// do nothing
                	break;
			}
		}
	}

	public static String makeAtlTag(String tag)
	{
		return "ATL " + tag;
	}

	@Override
	public void atld(String tag, String atldInfo)
	{
	}
}

package com.drarirel.drarirel;

/**
This file defines the application build mode.
*/
public final class BuildMode
{
	/**
	 * Mirrors BuildConfig.IS_DEBUG. Change the build configuration, not this line.
	 */
	public static final boolean IS_DEBUG			= BuildConfig.IS_DEBUG;	
}

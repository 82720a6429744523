/*
 * Contract for tools started from the map activity, plus the usage event category names.
 */
package com.Allabex.Tools;

import com.Allabex.MapView.ViewMapActivity;

/**
 * Interface for map tools
 */
public interface Tool
{
	String TOOL_USED_EVENT_CATEGORY = "Tools Usage";
	String TOOL_STARTED_EVENT_CATEGORY = "Tools";

	boolean start(ViewMapActivity viewMapActivity);
}

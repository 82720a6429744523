/*
 * Result codes returned by MapDrawer operations such as render and select.
 */
package com.Allabex.Api.MapDrawer.Generated;

public enum MapDrawerError
{
    NONE,
    SYSTEM_ERROR,
    INVALID_RENDERER,
    NO_SUPPORT,
    UNKNOWN,
}

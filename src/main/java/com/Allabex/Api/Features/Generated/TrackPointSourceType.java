/*
 * Sources a TrackPoint's position can be tagged with, from satellite to external device.
 */
package com.Allabex.Api.Features.Generated;

public enum TrackPointSourceType {
    EUNKNOWN,
    ESATELLITE,
    ECELLULAR,
    EWIFI,
    EIPADDRESS,
    EEXTERNALDEVICE;
}

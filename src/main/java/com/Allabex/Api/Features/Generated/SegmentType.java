/*
 * Kinds of segment a Feature can record in its mSegmentType field.
 */
package com.Allabex.Api.Features.Generated;

public enum SegmentType {
    ARC,
    BEZIERCURVE,
    PATH,
    TRACKPATH;
}

/*
 * Kinds of geometry a Feature can be tagged with, from single shapes to aggregates.
 */
package com.Allabex.Api.Features.Generated;

public enum GeometryType {
    LINE_COMPONENT,
    POINT,
    TRACK,
    AGGREGATE_MIXED,
    UNKNOWN,
    POLYGON,
    AGGREGATE_AREA,
    AGGREGATE_LINE,
    AGGREGATE_POINT;
}

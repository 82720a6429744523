/*
 * Three values stored as PlacemarkAveragingState's quality field.
 */
package com.Allabex.Tools.PlacemarkAveraging.Generated;

public enum PlacemarkAveragingQuality {
    INCOMPLETE,
    UNSTABLE,
    STABLE;
}

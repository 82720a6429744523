package com.Allabex.ImportExport.Generated;

/** The value type of a layer attribute */
public enum
 DAttributeType {
     /**
      * Reordering these constants changes their ordinal() values.
      */
     String, Boolean, Real, Integer,
}

package com.Allabex.Licensing.Generated;

/**
* The license type.
*/
public enum License {
    /**
     * Passed to and returned from the native methods of Licensing.
     */
    NONE,
    PLUS,
    PRO,
    PRO_FREE_TRIAL;
}

/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.Allabex.Search;

public class SearchResultFeatureItemViewHolder  {
}

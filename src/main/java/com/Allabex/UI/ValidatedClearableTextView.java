/*
 * Clearable text field whose left drawable marks validity: the accept icon in the primary color
 * when checked, otherwise tinted with a muted color. Both constructors start unchecked.
 */
package com.Allabex.UI;

import android.content.Context;
import android.util.AttributeSet;

import com.Allabex.ClearableEditText;
import com.Allabex.R;

/**
 * {@link ClearableEditText} that shows a checkmark when text is valid.
 *
 */
public class ValidatedClearableTextView extends ClearableEditText {

	public ValidatedClearableTextView(Context context) {
		super(context);
		setChecked(false);
	}
	
	public ValidatedClearableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	/**
	 * Called again whenever validity changes; each call replaces the left drawable.
	 */
	public void setChecked(boolean checked){
		if(checked == true){
			setCompoundLeftDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.accept, getContext()));
		}
		else{
			setCompoundLeftDrawable(TintUtilities.getDrawableInColor(R.drawable.accept, R.color.AllabexMapsListBackgroundHidden, getContext()));
		}
	}

}

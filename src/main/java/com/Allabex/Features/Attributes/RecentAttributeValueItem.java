/*
 * Holds one recent value, whether it is checked, and the click listener the adapter attaches to
 * its row; the value is read and written through Attribute.IAttributeValue.
 */
package com.Allabex.Features.Attributes;

import android.view.View;

import com.Allabex.Model.Attribute;

public class RecentAttributeValueItem implements Attribute.IAttributeValue
{
    String value;
    boolean checked;
    View.OnClickListener clickListener;
    
    RecentAttributeValueItem(String value, boolean checked, View.OnClickListener clickListener)
    {
        this.value = value;
        this.checked = checked;
        this.clickListener = clickListener;
    }
    
    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public void setValue(String value)
    {
        this.value = value;
    }
}

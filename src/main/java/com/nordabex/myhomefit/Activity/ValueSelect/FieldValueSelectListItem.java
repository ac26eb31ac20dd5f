package com.nordabex.myhomefit.Activity.ValueSelect;

import com.nordabex.myhomefit.Fragment.FieldValues_Variant;

/**
 * One row of FieldValueSelectActivity: name and description of a display value and the value
 * itself. Every row is of type 1, the row layout with a live preview.
 */
public class FieldValueSelectListItem {

    private final String name;
    private final String description;
    private final FieldValues_Variant fieldValues_variant;
    private final int type = 1;

    public FieldValueSelectListItem(String name, String description, FieldValues_Variant fieldValues_variant) {
        this.name = name;
        this.description = description;
        this.fieldValues_variant = fieldValues_variant;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public FieldValues_Variant getFieldValues_variant() {
        return fieldValues_variant;
    }

    public int getType() {
        return type;
    }
}

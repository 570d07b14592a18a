/*
 * Picks a keyboard layout for an Android input type and keeps one instance per exact inputType
 * value in a static SparseArray. Checks run in order: cached value, then null or number-password
 * types, then email variations, then number and phone classes, else the secondary text layout.
 */
package com.teltatec.signalssdk.keyboard.layout;

import android.text.InputType;
import android.util.SparseArray;

public abstract class LayoutFactory {

    /**
     * Keyed by the full inputType, flags included, so types that differ only in flags each get
     * their own instance.
     */
    private static SparseArray<KeyboardLayout> layoutCache = new SparseArray<>();

    public static KeyboardLayout getLayoutForInputType(int inputType){
        // Email is told by its class and variation, numbers and phones by their class, whatever
        // flags are added; other types fall to the text layout unless listed.
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        final int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        KeyboardLayout result = layoutCache.get(inputType);
        if(result != null) {
            return result;
        }
        else if(inputType == InputType.TYPE_NULL || inputType == InputType.TYPE_NUMBER_VARIATION_PASSWORD){
            result = new NumericLayout();
        }
        else if(variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)){
            result = new PrimaryTextLayout();
        }
        else if(inputType == InputType.TYPE_NUMBER_FLAG_SIGNED || inputType == InputType.TYPE_NUMBER_FLAG_DECIMAL || inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE){
            result = new NumericLayout();
        }
        else {
            result = new SecondaryTextLayout();
        }

        // Storing the result means each branch runs at most once for a given inputType value.
        layoutCache.put(inputType, result);
        return result;
    }
}

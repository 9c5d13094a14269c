/*
 * Reads and clears served-view state on an InputMethodManager through three reflected Field
 * objects supplied by the caller. Each operation turns an IllegalAccessException into a soft
 * result, false or null, which callers must treat as failure.
 */
package app.support;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

// Reflective access to InputMethodManager fields; access failures are swallowed.
public final class InputMethodFieldAccessor extends BaseInputMethodAccessor {
    /**
     * Only ever written, set to null by clearServedView.
     */
    public final Field clearField;
    public final Field objectField;
    public final Field viewField;

    public InputMethodFieldAccessor(Field objectField, Field viewField, Field clearField) {
        this.objectField = objectField;
        this.viewField = viewField;
        this.clearField = clearField;
    }

    /**
     * Writes null into the field and returns true only when the write succeeds.
     */
    @Override
    public final boolean clearServedView(InputMethodManager inputMethodManager) {
        try {
            this.clearField.set(inputMethodManager, null);
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    @Override
    public final Object getServedObject(InputMethodManager inputMethodManager) {
        try {
            return this.objectField.get(inputMethodManager);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Also returns null when the field's value is not a View. A null result therefore cannot tell
     * a failed read from an empty field.
     */
    @Override
    public final View getServedView(InputMethodManager inputMethodManager) {
        try {
            return (View) this.viewField.get(inputMethodManager);
        } catch (ClassCastException | IllegalAccessException e) {
            return null;
        }
    }
}

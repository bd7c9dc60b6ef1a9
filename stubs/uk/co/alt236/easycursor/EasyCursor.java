// Stand-in for the EasyCursor library, which no registry serves here: a CursorWrapper with the one
// extra member that the app calls.
package uk.co.alt236.easycursor;

import android.database.Cursor;
import android.database.CursorWrapper;

public class EasyCursor extends CursorWrapper {

    public EasyCursor(final Cursor cursor) {
        super(cursor);
    }

    public String getString(final String columnName) {
        return getString(getColumnIndexOrThrow(columnName));
    }
}

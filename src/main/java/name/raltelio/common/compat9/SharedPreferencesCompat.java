/*
 * Writes SharedPreferences edits with Editor.apply when the platform has that method, and with
 * commit otherwise. The method is looked up by reflection once, when the class loads, and the
 * result is kept in a static field that every call reads.
 */
package name.raltelio.common.compat9;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    /**
     * Null when Editor has no apply method, in which case each call to apply falls through to
     * commit.
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        Method method = null;
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            method = cls.getMethod("apply");
        } catch (NoSuchMethodException ex) { /* ignore */ }
        return method;
    }
    
    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                // If invoking apply throws either of the two caught exceptions, control leaves the
                // try block without returning and the edit is written by commit instead.
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException ex) { /* ignore */
            } catch (IllegalAccessException ex) { /* ignore */ }
        }
        editor.commit();
    }
}

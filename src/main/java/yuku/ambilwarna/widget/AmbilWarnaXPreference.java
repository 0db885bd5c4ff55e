/*
 * Preference holding an integer color that is painted as the background of the
 * ambilwarna_pref_widget_box view. The constructor reads a supportsAlpha styled attribute, default
 * false. On c0 an a_2 is built with the current color, that flag and a callback. A color from the
 * callback is kept only when b(c) accepts it, and is then passed to q0, followed by V(). Instance
 * state wraps the color in a SavedState parcel, and the default value is read as an integer, 0
 * when absent.
 */
package yuku.ambilwarna.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.l;

import yuku.ambilwarna.a_2;
import yuku.ambilwarna.b_2;
import yuku.ambilwarna.c_2;
import yuku.ambilwarna.d_2;

public class AmbilWarnaXPreference extends Preference {
    /**
     * Last accepted color, updated by the callback, by state restore and by default setup.
     */
    int color;
    private final boolean supportsAlpha;

    public AmbilWarnaXPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // The TypedArray is recycled in finally, so it is released even if reading the attribute
        // throws.
        TypedArray a = ctx.obtainStyledAttributes(attrs, d_2.AmbilWarnaPreference);
        try {
            supportsAlpha = a.getBoolean(d_2.AmbilWarnaPreference_supportsAlpha, false);
        } finally {
            a.recycle();
        }

        P0(c_2.ambilwarna_pref_widget);
    }

    @Override
    public void b0(l holder) {
        super.b0(holder);
        View widgetFrame = holder.a.findViewById(b_2.ambilwarna_pref_widget_box);
        // A layout without the box view is tolerated, and it then just gets no color.
        if (widgetFrame != null) widgetFrame.setBackgroundColor(color);
    }

    @Override
    protected void c0() {
        new a_2(p(), color, supportsAlpha, new a_2.h() {
            @Override
            public void a(a_2 dialog, int c) {
                // When b(c) returns false, the field and stored value stay unchanged.
                if (!AmbilWarnaXPreference.this.b(c)) return;

                color = c;
                q0(color);
                V();
            }

            @Override
            public void b(a_2 dialog) {
            }
        }).u();
    }

    @Override
    protected Object f0(TypedArray a, int index) {
        // f0 reads the default as an integer, 0 if the attribute has none, and m0 later casts it
        // back to Integer.
        return a.getInteger(index, 0);
    }

    @Override
    protected void j0(Parcelable state) {
        // An exact class match, not instanceof, decides the branch; any other state goes to the
        // superclass unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            super.j0(state);
            return;
        }

        SavedState s = (SavedState) state;
        super.j0(s.getSuperState());
        color = s.color;
        V();
    }

    @Override
    protected Parcelable k0() {
        final Parcelable superState = super.k0();
        // When S() is true, the superclass state is returned unwrapped, and j0 then takes its
        // first branch.
        if (S()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.color = this.color;
        return myState;
    }

    @Override
    protected void m0(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // The current field is passed to F as the fallback value.
            color = F(color);
        } else {
            // defaultValue must be a non-null Integer, as f0 returns; a null fails when it is
            // unboxed.
            color = (Integer) defaultValue;
            q0(color);
        }
    }

    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int color;

        public SavedState(Parcel source) {
            super(source);
            // Reads follow writeToParcel's order, superclass fields first and then color.
            this.color = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.color);
        }
    }
}

/*
 * Stands in for android.support.v4.preference.PreferenceFragment (the support library's
 * PreferenceFragment add-on, which no registry serves). The work is done by the served
 * com.github.machinarius:preferencefragment, whose PreferenceFragment is the same class for the
 * support Fragment: this one only hands its name on to it.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}

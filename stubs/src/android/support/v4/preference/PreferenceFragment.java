/*
 * Bridge, not part of the app: SettingsFragment extends android.support.v4.preference.PreferenceFragment,
 * which no registry serves under that name. com.github.machinarius:preferencefragment does that work
 * (a PreferenceFragment built on the support library's Fragment), so this class hands on to it.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}

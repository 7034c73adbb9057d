// Stand-in for the support-v4 preference fragment backport (android.support.v4.preference), which no
// registry serves: it hands on to the served com.github.machinarius:preferencefragment, which does that work.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}

package android.support.v4.app;

/**
 * Reaches the support library's package-private fragment fields from the app.
 */
public class EmbarkFragmentBackdoor {
    /** Gives a fragment added without a container the id the app looks it up by. */
    public static void setFragmentId(Fragment fragment, int id) {
        fragment.mFragmentId = id;
    }
}

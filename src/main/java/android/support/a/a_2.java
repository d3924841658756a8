package android.support.a;

/**
 * Resource ids of the support helper. View tags take only application resource ids, so these are
 * the ids that aapt gives the app for them.
 */
public final class a_2 {
  public static final class a_3 {
    public static final int tag_unhandled_key_event_manager = com.dalleren.match.R.id.tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners = com.dalleren.match.R.id.tag_unhandled_key_listeners;
  }
}

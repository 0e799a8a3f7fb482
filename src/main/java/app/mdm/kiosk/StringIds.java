/*
 * Exposes string resource ids from the generated R class as static int fields, so other code can
 * look up these strings by name. The fields are not final and can be reassigned.
 */
package app.mdm.kiosk;

abstract public class StringIds {
    public static int actionModeDone = R.string.abc_action_mode_done;
    public static int actionBarUpDescription = R.string.abc_action_bar_up_description;
    public static int actionMenuOverflowDescription = R.string.abc_action_menu_overflow_description;
    public static int searchViewDescriptionSearch = R.string.abc_searchview_description_search;
    public static int pairAction = R.string.pair_action;
    public static int unpairAction = R.string.unpair_action;
    public static int pairingInProgress = R.string.pairing_in_progress;
}

package app.mdm.kiosk;

/**
 * Exposes generated view IDs through plain static fields so code outside the resource package can
 * reference them.
 */
abstract public class ViewIds {
    public static int actionBarActivityContent = R.id.action_bar_activity_content;
    public static int actionBarContainer = R.id.action_bar_container;
    public static int actionBar = R.id.action_bar;
    public static int actionModeBarStub = R.id.action_mode_bar_stub;
    public static int actionBarRoot = R.id.action_bar_root;
    public static int actionBarSpinner = R.id.action_bar_spinner;
    public static int editQuery = R.id.edit_query;
    public static int parentPanel = R.id.parentPanel;
    public static int topPanel = R.id.topPanel;
    public static int buttonPanel = R.id.buttonPanel;
    public static int customPanel = R.id.customPanel;
    public static int nestedScrollView = R.id.nested_scroll_view;
    public static int progressbarContainer = R.id.progressbar_container;
    public static int actionBarSubtitle = R.id.action_bar_subtitle;
    public static int actionBarTitle = R.id.action_bar_title;
    public static int scrollIndicatorUp = R.id.scrollIndicatorUp;
    public static int scrollIndicatorDown = R.id.scrollIndicatorDown;
    public static int scrollView = R.id.scrollView;
    public static int scrollable = R.id.scrollable;

    /**
     * Names the app's own content ID, which is not the android.R.id.content platform ID.
     */
    public static int content = R.id.content;

    /**
     * These are non-final copies, so they can be reassigned at run time and are not compile-time
     * constants.
     */
    public static int scrollIndicatorView = R.id.scroll_indicator_view;
}

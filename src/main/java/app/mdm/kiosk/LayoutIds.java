/*
 * Exposes layout resource ids from the generated R class as static int fields, so other code can
 * refer to the layouts through these names. The fields are not final and can be reassigned.
 */
package app.mdm.kiosk;

abstract public class LayoutIds {
    public static int actionBarTitleItem = R.layout.abc_action_bar_title_item;
    public static int actionBarUpContainer = R.layout.abc_action_bar_up_container;
    public static int actionMenuItemLayout = R.layout.abc_action_menu_item_layout;
    public static int actionMenuLayout = R.layout.abc_action_menu_layout;
    public static int hidePassword = R.layout.avd_hide_password;
    public static int activityMain = R.layout.activity_main;
    public static int activityBrightness = R.layout.activity_brightness;
    public static int activityDeviceList = R.layout.activity_device_list;
    public static int activityPairNewDevice = R.layout.activity_pair_new_device;
    public static int deviceListItem = R.layout.device_list_item;
}

/*
 * Exposes view ids from the generated R class as static int fields, so other code can find views
 * by these names instead of using R.id directly. The fields are not final, so any code can
 * reassign them. Each value is whatever id the resource build assigns to the named view.
 */
package app.mdm.kiosk;

abstract public class ViewIds {
    /**
     * Ids from the action bar and dialog layouts of the AppCompat library.
     */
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
     * Ids for the brightness seek bar and switch and their surrounding layout.
     */
    public static int brightnessSeekBar = R.id.brightness_seek_bar;
    public static int brightnessSwitch = R.id.brightness_switch;
    public static int contentLayout = R.id.content_layout;
    public static int closeButton = R.id.close_button;
    /**
     * Ids for the device list, its rows, the Bluetooth switch, refresh and scan progress.
     */
    public static int deviceListView = R.id.device_list_view;
    public static int deviceName = R.id.device_name;
    public static int deviceAddress = R.id.device_address;
    public static int deviceAction = R.id.device_action;
    public static int bluetoothSwitch = R.id.bluetooth_switch;
    public static int deviceListLayout = R.id.device_list_layout;
    public static int refreshButton = R.id.refresh_button;
    public static int deviceList = R.id.device_list;
    public static int scanProgress = R.id.scan_progress;
    /**
     * Ids for the main screen buttons, including the export button.
     */
    public static int wifiButton = R.id.wifi_button;
    public static int gpsButton = R.id.gps_button;
    public static int bluetoothButton = R.id.bluetooth_button;
    public static int flashLightButton = R.id.flash_light_button;
    public static int rotateButton = R.id.rotate_button;
    public static int brightnessButton = R.id.brightness_button;
    public static int pairButton = R.id.pair_button;
    public static int exportButton = R.id.export_button;

    public static int content = R.id.content;

    public static int scrollIndicatorView = R.id.scroll_indicator_view;
}

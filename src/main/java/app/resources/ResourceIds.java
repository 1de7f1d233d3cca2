/*
 * Integer resource identifiers kept as constants. isNightMode gets its value in the static
 * initializer, so unlike the others it is not a compile-time constant and is not inlined into
 * callers.
 */
package app.resources;

public final class ResourceIds {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;
    public static final int abc_allow_stacked_button_bar = 0x7f050001;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f050002;
    public static final int config_materialPreferenceIconSpaceReserved = 0x7f050004;
    public static final int isNightMode;
    public static final int isTablet = 0x7f05000a;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f05000d;

    static {
        isNightMode = 0x7f050009;
    }
}

package com.lanretix.android.gp.diximserver;

public final class R {
    public static final class array {
        public static final int entries_list_preference_screen_dim_wake_lock=0x7f060000;
        public static final int entryvalues_list_preference_screen_dim_wake_lock=0x7f060001;
        public static final int preference_auto_stop_entries=0x7f060002;
        public static final int preference_auto_stop_entry_values=0x7f060003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int digionlogo=0x7f020000;
        public static final int ic_dialog_alert=0x7f020001;
        public static final int ic_lancher_dms=0x7f020002;
        public static final int ic_menu_delete=0x7f020003;
        public static final int ic_menu_info_details=0x7f020004;
        public static final int ic_menu_preferences=0x7f020005;
        public static final int ic_menu_refresh=0x7f020006;
        public static final int ic_menu_release=0x7f020007;
        public static final int ic_menu_select=0x7f020008;
        public static final int ic_stat_sys_dms=0x7f020009;
        public static final int ic_stat_sys_dms_get_transporting=0x7f02000a;
        public static final int ic_stat_sys_dms_post_transport_completed=0x7f02000b;
        public static final int ic_stat_sys_dms_post_transport_error=0x7f02000c;
        public static final int ic_stat_sys_dms_post_transporting=0x7f02000d;
    }
    public static final class id {
        public static final int ImageView01=0x7f0a0000;
        public static final int TextView03=0x7f0a0001;
        public static final int LinearLayout02=0x7f0a0002;
        public static final int license_link=0x7f0a0003;
        public static final int button_select_all=0x7f0a0004;
        public static final int button_release_all=0x7f0a0005;
        public static final int button_remove_selected_clients=0x7f0a0006;
        public static final int list_title=0x7f0a0007;
        public static final int checkbox=0x7f0a0008;
        public static final int ProgressBar01=0x7f0a0009;
        public static final int confirm_to_show_after_next=0x7f0a000a;
        public static final int refresh_accessed_client_list=0x7f0a000b;
        public static final int remove_accessed_clients=0x7f0a000c;
        public static final int network_info=0x7f0a000d;
        public static final int about=0x7f0a000e;
        public static final int select_all_clients=0x7f0a000f;
        public static final int release_all_clients=0x7f0a0010;
        public static final int remove_selected_clients=0x7f0a0011;
    }
    public static final class integer {
        public static final int compatible_version_code_for_conf=0x7f070000;
        public static final int compatible_version_code_for_sdcard=0x7f070001;
    }
    public static final class layout {
        public static final int about_dailog=0x7f030000;
        public static final int main=0x7f030001;
        public static final int preference_remove_clients_menu=0x7f030002;
        public static final int preference_remove_clients_menu_guidance=0x7f030003;
        public static final int sync_dir_setting_list_item=0x7f030004;
        public static final int wait=0x7f030005;
        public static final int wake_lock_alert_dialog=0x7f030006;
    }
    public static final class menu {
        public static final int access_control_menu=0x7f090000;
        public static final int main_menu=0x7f090001;
        public static final int remove_accessed_clients_menu=0x7f090002;
    }
    public static final class raw {
        public static final int conf=0x7f050000;
        public static final int license=0x7f050001;
    }
    public static final class string {
        public static final int about_dialog_title=0x7f080000;
        public static final int access_control_settings=0x7f080001;
        public static final int access_control_settings_description=0x7f080002;
        public static final int accessed_client_list=0x7f080003;
        public static final int alert_dialog_cancel=0x7f080004;
        public static final int alert_dialog_ok=0x7f080005;
        public static final int allow_accessing_from_this_client=0x7f080006;
        public static final int app_name=0x7f080007;
        public static final int back=0x7f080008;
        public static final int cancel=0x7f080009;
        public static final int change=0x7f08000a;
        public static final int checkbox_not_show_after_next=0x7f08000b;
        public static final int copyright=0x7f08000c;
        public static final int default_access_setting=0x7f08000d;
        public static final int default_access_setting_description=0x7f08000e;
        public static final int default_access_setting_dialog_message=0x7f08000f;
        public static final int deny_accessing_from_this_client=0x7f080010;
        public static final int belrobex_url=0x7f080011;
        public static final int disable_suspend_control_message=0x7f080012;
        public static final int dms_is_post_transporting=0x7f080013;
        public static final int dms_is_running=0x7f080014;
        public static final int get_accessed_client_list_in_progress=0x7f080015;
        public static final int invalid_upload_dir=0x7f080016;
        public static final int ip_address=0x7f080017;
        public static final int license=0x7f080018;
        public static final int mac_address=0x7f080019;
        public static final int network_info=0x7f08001a;
        public static final int not_found_configured_networks=0x7f08001b;
        public static final int please_select_the_removed_clients=0x7f08001c;
        public static final int post_upload=0x7f08001d;
        public static final int post_upload_error=0x7f08001e;
        public static final int preference_auto_stop_setting=0x7f08001f;
        public static final int preference_screen_dim_wake_lock_caption=0x7f080020;
        public static final int preference_screen_dim_wake_lock_not_show=0x7f080021;
        public static final int preference_screen_dim_wake_lock_show=0x7f080022;
        public static final int preference_string_guide=0x7f080023;
        public static final int product_info=0x7f080024;
        public static final int product_name=0x7f080025;
        public static final int refresh=0x7f080026;
        public static final int refresh_accessed_client_list=0x7f080027;
        public static final int release_all=0x7f080028;
        public static final int remove=0x7f080029;
        public static final int remove_accessed_clients=0x7f08002a;
        public static final int remove_accessed_clients_from_list=0x7f08002b;
        public static final int remove_selected_clients=0x7f08002c;
        public static final int remove_selected_clients_in_progress=0x7f08002d;
        public static final int remove_this_client=0x7f08002e;
        public static final int screen_dim_wake_lock=0x7f08002f;
        public static final int sdcard_unusable_message=0x7f080030;
        public static final int select_all=0x7f080031;
        public static final int select_sdcard_warning_msg_upload=0x7f080032;
        public static final int server_name=0x7f080033;
        public static final int start_dms=0x7f080034;
        public static final int start_dms_in_progress=0x7f080035;
        public static final int stop_dms=0x7f080036;
        public static final int stop_dms_in_progress=0x7f080037;
        public static final int str_server=0x7f080038;
        public static final int suspend_control=0x7f080039;
        public static final int suspend_control_description=0x7f08003a;
        public static final int sync_dir_setting=0x7f08003b;
        public static final int sync_dir_setting_already_sync=0x7f08003c;
        public static final int sync_dir_setting_apply_setting=0x7f08003d;
        public static final int sync_dir_setting_confirm_unsharing=0x7f08003e;
        public static final int sync_dir_setting_description=0x7f08003f;
        public static final int sync_dir_setting_failed=0x7f080040;
        public static final int sync_dir_setting_no_folder=0x7f080041;
        public static final int sync_dir_setting_upload_dir=0x7f080042;
        public static final int sys_start_err_developer_mode_msg=0x7f080043;
        public static final int sys_start_err_msg=0x7f080044;
        public static final int unknown=0x7f080045;
        public static final int unknown_host_name=0x7f080046;
        public static final int upload_dir_setting=0x7f080047;
        public static final int upload_dir_setting_caption_memory=0x7f080048;
        public static final int upload_dir_setting_caption_sdcard=0x7f080049;
        public static final int upload_dir_setting_description=0x7f08004a;
        public static final int upload_dir_setting_non_secure=0x7f08004b;
        public static final int upload_dir_setting_secure=0x7f08004c;
        public static final int upnp_port_in_use_message=0x7f08004d;
        public static final int version=0x7f08004e;
        public static final int wifi_settings=0x7f08004f;
        public static final int wifi_settings_connected=0x7f080050;
        public static final int wifi_settings_disconnected=0x7f080051;
    }
    public static final class xml {
        public static final int access_control=0x7f040000;
        public static final int aribword=0x7f040001;
        public static final int auto_stop_preferences=0x7f040002;
        public static final int preferences=0x7f040003;
        public static final int remove_accessed_clients=0x7f040004;
        public static final int upload_dir_setting=0x7f040005;
    }
}

package co.evtebex.talk;

// App specific Android resources
public final class R {
    public final static class drawable {
        public final static int stop_icon = 0x7f01000b;
        public final static int switch_camera_icon = 0x7f01000d;
        public final static int enable_fullscreen_icon = 0x7f010002;
        public final static int disable_fullscreen_icon = 0x7f010001;
        public final static int switch_camera = 0x7f01000c;
        public final static int full_screen = 0x7f010003;
        public final static int camera_icon = 0x7f010000;
        public final static int screen = 0x7f01000a;
        public final static int pin_unpin = 0x7f010009;
        public final static int ic_action_previous_item = 0x7f010005;
        public final static int ic_action_next_item = 0x7f010004;
        public final static int ic_action_remove = 0x7f010006;
        public final static int ic_room_white_48dp = 0x7f010008;
        public final static int ic_open_with_white_48dp = 0x7f010007;
    }

    public final static class layout {
        public final static int local_video_holder = 0x7f030000;
        public final static int remote_video_holder = 0x7f030001;
    }

    public final static class id {
        public final static int fullScreenButton = 0x7f020000;
        public final static int startVideoButton = 0x7f020001;
        public final static int stopVideoButton = 0x7f020002;
        public final static int switchCameraButton = 0x7f020003;
        public final static int videoPlayer = 0x7f020004;
    }

    public final static class mipmap {
        public final static int icon = 0x7f040000;
    }

    public final static class string {
        public final static int activity_name = 0x7f050000;
        public final static int app_name = 0x7f050001;
        public final static int com_crashlytics_android_build_id = 0x7f050002;
        public final static int launcher_name = 0x7f050003;

    }

    public final static class xml {
        public final static int config = 0x7f060000;
        public final static int sharing_paths = 0x7f060002;
        public final static int provider_paths = 0x7f060001;
    }
}

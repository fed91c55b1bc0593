package android.support.transition;

public final class R
{
    public static final class id
    {
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296282;
        public static final int actions = 2131296283;
        public static final int async = 2131296299;
        public static final int blocking = 2131296320;
        public static final int chronometer = 2131296357;
        public static final int forever = 2131296423;
        public static final int ghost_view = 2131296424;
        public static final int icon = 2131296427;
        public static final int icon_group = 2131296429;
        public static final int info = 2131296436;
        public static final int italic = 2131296443;
        public static final int line1 = 2131296448;
        public static final int line3 = 2131296449;
        public static final int normal = 2131296468;
        public static final int notification_background = 2131296469;
        public static final int notification_main_column = 2131296470;
        public static final int notification_main_column_container = 2131296471;
        public static final int parent_matrix = 2131296499;
        public static final int right_icon = 2131296508;
        public static final int right_side = 2131296509;
        public static final int save_image_matrix = 2131296510;
        public static final int save_scale_type = 2131296512;
        public static final int tag_transition_group = 2131296558;
        public static final int text = 2131296559;
        public static final int text2 = 2131296560;
        public static final int time = 2131296567;
        public static final int title = 2131296568;
        public static final int transition_position = 2131296576;
        public static final int transition_scene_layoutid_cache = 2131296577;
        public static final int transition_transform = 2131296578;
        public static final int save_non_transition_alpha;
        public static final int transition_current_scene;
        public static final int transition_layout_save;

        static {
            save_non_transition_alpha = 2131296511;
            transition_current_scene = 2131296574;
            transition_layout_save = 2131296575;
        }
    }
}

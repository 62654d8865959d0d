package me.dm7.barcodescanner.core;

public final class R {
    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130968612;
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361798;
        public static final int viewfinder_border_width = 2131361799;
    }

    public static final class id {
        public static final int camera_preview = 2131296364;
        public static final int view_finder_view = 2131296365;
    }

    public static final class color {
        public static final int viewfinder_border = 2131165244;
        public static final int viewfinder_laser = 2131165245;
        public static final int viewfinder_mask = 2131165246;
    }
}

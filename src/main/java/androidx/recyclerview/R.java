package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int fastScrollEnabled = 0x7f0400b1;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0400b2;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0400b3;
        public static int fastScrollVerticalThumbDrawable = 0x7f0400b4;
        public static int fastScrollVerticalTrackDrawable = 0x7f0400b5;
        public static int layoutManager = 0x7f04011f;
        public static int recyclerViewStyle = 0x7f040185;
        public static int reverseLayout = 0x7f04018e;
        public static int spanCount = 0x7f0401be;
        public static int stackFromEnd = 0x7f0401c4;
    }

    public static final class dimen {
        private dimen() {}
        public static int fastscroll_default_thickness = 0x7f07007d;
        public static int fastscroll_margin = 0x7f07007e;
        public static int fastscroll_minimum_range = 0x7f07007f;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070087;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070088;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f070089;
    }

    public static final class id {
        private id() {}
        public static int item_touch_helper_previous_elevation = 0x7f0b0100;
    }

    public static final class styleable {
        private styleable() {}

        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {
                0x010100c4,  // android:orientation
                0x010100eb,  // android:clipToPadding
                0x010100f1,  // android:descendantFocusability
                0x7f0400b1,  // fastScrollEnabled
                0x7f0400b2,  // fastScrollHorizontalThumbDrawable
                0x7f0400b3,  // fastScrollHorizontalTrackDrawable
                0x7f0400b4,  // fastScrollVerticalThumbDrawable
                0x7f0400b5,  // fastScrollVerticalTrackDrawable
                0x7f04011f,  // layoutManager
                0x7f04018e,  // reverseLayout
                0x7f0401be,  // spanCount
                0x7f0401c4   // stackFromEnd
        };
    }
}

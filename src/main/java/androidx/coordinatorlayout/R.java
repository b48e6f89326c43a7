package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int keylines = 2130969105;
        public static final int layout_anchor = 2130969114;
        public static final int layout_anchorGravity = 2130969115;
        public static final int layout_behavior = 2130969116;
        public static final int layout_dodgeInsetEdges = 2130969165;
        public static final int layout_insetEdge = 2130969175;
        public static final int layout_keyline = 2130969176;
        public static final int statusBarBackground = 2130969498;
        public static final int coordinatorLayoutStyle = 2130968848;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296363;
        public static final int end = 2131296509;
        public static final int left = 2131296589;
        public static final int none = 2131296674;
        public static final int right = 2131296722;
        public static final int start = 2131296800;
        public static final int top = 2131296865;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{R.attr.keylines, R.attr.statusBarBackground};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = new int[]{
                android.R.attr.layout_gravity,
                R.attr.layout_anchor,
                R.attr.layout_anchorGravity,
                R.attr.layout_behavior,
                R.attr.layout_dodgeInsetEdges,
                R.attr.layout_insetEdge,
                R.attr.layout_keyline
        };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131821308;

        private style() {
        }
    }
}

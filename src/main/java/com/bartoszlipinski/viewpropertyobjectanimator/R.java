package com.bartoszlipinski.viewpropertyobjectanimator;

public final class R {
    public static final class attr {
        public static final int layout_aspectRatio = 2130772285;
        public static final int layout_heightPercent = 2130772277;
        public static final int layout_marginBottomPercent = 2130772282;
        public static final int layout_marginEndPercent = 2130772284;
        public static final int layout_marginLeftPercent = 2130772279;
        public static final int layout_marginPercent = 2130772278;
        public static final int layout_marginRightPercent = 2130772281;
        public static final int layout_marginStartPercent = 2130772283;
        public static final int layout_marginTopPercent = 2130772280;
        public static final int layout_widthPercent = 2130772276;
    }
    public static final class styleable {
        public static final int[] PercentLayout_Layout = new int[] { 2130772276, 2130772277, 2130772278, 2130772279, 2130772280, 2130772281, 2130772282, 2130772283, 2130772284, 2130772285 };
        public static final int PercentLayout_Layout_layout_aspectRatio = 9;
        public static final int PercentLayout_Layout_layout_heightPercent = 1;
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 6;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 8;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 3;
        public static final int PercentLayout_Layout_layout_marginPercent = 2;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 5;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 4;
        public static final int PercentLayout_Layout_layout_widthPercent = 0;
    }
}

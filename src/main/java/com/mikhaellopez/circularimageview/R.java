package com.mikhaellopez.circularimageview;

// The library's resource ids, as an Android build would generate them from the app's table.
public final class R {
    public static final class attr {
        public static final int civ_border = 2130903060;
        public static final int civ_border_color = 2130903061;
        public static final int civ_border_width = 2130903062;
        public static final int civ_shadow = 2130903063;
        public static final int civ_shadow_color = 2130903064;
        public static final int civ_shadow_radius = 2130903065;
    }

    public static final class styleable {
        public static final int[] CircularImageView = new int[]{2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065};
        public static final int CircularImageView_civ_border = 0;
        public static final int CircularImageView_civ_border_color = 1;
        public static final int CircularImageView_civ_border_width = 2;
        public static final int CircularImageView_civ_shadow = 3;
        public static final int CircularImageView_civ_shadow_color = 4;
        public static final int CircularImageView_civ_shadow_radius = 5;
    }
}

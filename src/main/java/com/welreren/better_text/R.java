package com.welreren.better_text;

// The library's resource ids, as an Android build would generate them from the app's table.
public final class R {
    public static final class layout {
        public static final int main = 2131296354;
    }
}

package pt.privotor.pulltoupdatelibrary;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0600b5;
    }
    public static final class id {
        public static final int footer_message=0x7f0700d3;
        public static final int footer_progressbar=0x7f0700d4;
        public static final int headerImage=0x7f0700d9;
        public static final int headerLayout=0x7f0700da;
        public static final int headerMessage=0x7f0700db;
        public static final int headerProgressbar=0x7f0700dc;
        public static final int rl=0x7f070111;
    }
    public static final class layout {
        public static final int footer=0x7f090034;
        public static final int header=0x7f09003c;
    }
    public static final class string {
        public static final int app_name=0x7f0c0001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d0000;
        public static final int AppTheme=0x7f0d0001;
    }
}

package net.belvirel.omsdcm;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int palyicon=0x7f020002;
        public static final int play=0x7f020003;
    }
    public static final class id {
        public static final int FrameLayout1=0x7f060005;
        public static final int LinearLayout1=0x7f06000d;
        public static final int domobAd=0x7f060004;
        public static final int gallerylayout=0x7f060002;
        public static final int idbigpic=0x7f060003;
        public static final int idcoverjpg=0x7f060006;
        public static final int iddate=0x7f06000b;
        public static final int idscrollview=0x7f060000;
        public static final int idsubtitle=0x7f060008;
        public static final int idtitle=0x7f060009;
        public static final int idtitlelayout=0x7f060007;
        public static final int idtoclist=0x7f06000c;
        public static final int idversion=0x7f06000a;
        public static final int idvideohint=0x7f060012;
        public static final int idviewlayout=0x7f060001;
        public static final int img=0x7f06000e;
        public static final int info=0x7f060011;
        public static final int layout=0x7f06000f;
        public static final int title=0x7f060010;
    }
    public static final class layout {
        public static final int content=0x7f030000;
        public static final int main=0x7f030001;
        public static final int toc=0x7f030002;
        public static final int toclist_row=0x7f030003;
        public static final int toclist_row1=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}

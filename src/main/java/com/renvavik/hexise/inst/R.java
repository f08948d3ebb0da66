package com.renvavik.hexise.inst;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int sort_types=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int yellow=0x7f050000;
    }
    public static final class drawable {
        public static final int border=0x7f020000;
        public static final int border2=0x7f020001;
        public static final int check=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int info=0x7f020004;
        public static final int install=0x7f020005;
        public static final int refresh=0x7f020006;
        public static final int selector_background=0x7f020007;
        public static final int sort=0x7f020008;
        public static final int uncheck=0x7f020009;
    }
    public static final class id {
        public static final int check=0x7f070006;
        public static final int clearBtn=0x7f070009;
        public static final int date=0x7f070004;
        public static final int deleteBtn=0x7f07000a;
        public static final int empty=0x7f07000e;
        public static final int entryList=0x7f07000d;
        public static final int folder=0x7f070010;
        public static final int icon=0x7f070001;
        public static final int installBtn=0x7f07000b;
        public static final int load=0x7f070011;
        public static final int main=0x7f070007;
        public static final int name=0x7f070002;
        public static final int path=0x7f070003;
        public static final int percentage=0x7f070014;
        public static final int progress=0x7f070013;
        public static final int progressDesc=0x7f070012;
        public static final int scan=0x7f07000f;
        public static final int searchText=0x7f070008;
        public static final int selectBtn=0x7f07000c;
        public static final int size=0x7f070005;
        public static final int status=0x7f070015;
        public static final int text=0x7f070016;
        public static final int versionText=0x7f070000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int entry=0x7f030001;
        public static final int list_entry=0x7f030002;
        public static final int main_screen=0x7f030003;
        public static final int menu_title=0x7f030004;
        public static final int progress=0x7f030005;
        public static final int text_list=0x7f030006;
    }
    public static final class string {
        public static final int about=0x7f060016;
        public static final int app_name=0x7f060000;
        public static final int ascending=0x7f06001c;
        public static final int caching=0x7f060008;
        public static final int cancel=0x7f060013;
        public static final int clear=0x7f060001;
        public static final int delete=0x7f06000a;
        public static final int deleteConfirm=0x7f060011;
        public static final int descending=0x7f06001d;
        public static final int deselect=0x7f060010;
        public static final int hint=0x7f060004;
        public static final int install=0x7f060009;
        public static final int installSelected=0x7f06000e;
        public static final int loading=0x7f060006;
        public static final int loadingApps=0x7f060007;
        public static final int market=0x7f06000c;
        public static final int more=0x7f06001f;
        public static final int noAPK=0x7f060002;
        public static final int noSDCard=0x7f060003;
        public static final int ok=0x7f060012;
        public static final int rate=0x7f06001e;
        public static final int refresh=0x7f060014;
        public static final int scan=0x7f060005;
        public static final int select=0x7f06000f;
        public static final int send=0x7f06000b;
        public static final int sendUsing=0x7f06000d;
        public static final int sort=0x7f060015;
        public static final int sortBy=0x7f060018;
        public static final int sort_date=0x7f060019;
        public static final int sort_name=0x7f060017;
        public static final int sort_path=0x7f06001a;
        public static final int sort_size=0x7f06001b;
    }
}

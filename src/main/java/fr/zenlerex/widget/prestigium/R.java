package fr.zenlerex.widget.prestigium;

public final class R {
    public static final class id {
        public static final int badge=2130903040, cta=2130903041, icon=2130903042, line=2130903043,
                name=2130903044, root=2130903045, title=2130903046;
    }
    public static final class layout {
        public static final int widget_small=2130968576, widget_wide=2130968577;
    }
    public static final class xml {
        public static final int widget_info=2131230720;
    }
    public static final class string {
        public static final int app_name=2131099648, loading=2131099649, widget_desc=2131099650, widget_free=2131099651, widget_second=2131099652;
    }
    public static final class color {
        public static final int w_acc=2130771968, w_bg=2130771969, w_muted=2130771970, w_text=2130771971;
    }
    public static final class drawable { public static final int app_icon=2130837504, widget_bg=2130837505; }
    public static final class mipmap { public static final int ic_launcher=2131034112; }
    public static final class style { public static final int AppTheme=2131165184; }
}

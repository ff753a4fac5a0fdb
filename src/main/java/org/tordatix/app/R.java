package org.tordatix.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f050021;

        public static int green = 0x7f050034;

        public static int icon_bg = 0x7f050037;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notify = 0x7f07005d;

        public static int prev_ring1 = 0x7f07006b;

        public static int prev_ring2 = 0x7f07006c;

        public static int prev_spark = 0x7f07006d;

        public static int widget_bg = 0x7f070071;
    }

    public static final class id {
        private id() {}

        public static int fIdle = 0x7f080054;

        public static int fLabel = 0x7f080055;

        public static int fRoot = 0x7f080056;

        public static int fSub = 0x7f080057;

        public static int fTimer = 0x7f080058;

        public static int hKcal = 0x7f08005c;

        public static int hKcalL = 0x7f08005d;

        public static int hRoot = 0x7f08005e;

        public static int hSleep = 0x7f08005f;

        public static int hSteps = 0x7f080060;

        public static int hUpd = 0x7f080061;

        public static int hWeight = 0x7f080062;

        public static int hWeightL = 0x7f080063;

        public static int kLabel = 0x7f08006d;

        public static int kRing = 0x7f08006e;

        public static int kRoot = 0x7f08006f;

        public static int kSub = 0x7f080070;

        public static int kVal = 0x7f080071;

        public static int sLabel = 0x7f080088;

        public static int sRing = 0x7f080089;

        public static int sRoot = 0x7f08008a;

        public static int sSub = 0x7f08008b;

        public static int sVal = 0x7f08008c;

        public static int tLabel = 0x7f0800a8;

        public static int tRoot = 0x7f0800a9;

        public static int tSub = 0x7f0800aa;

        public static int tVal = 0x7f0800ab;

        public static int wGraph = 0x7f0800cd;

        public static int wLabel = 0x7f0800ce;

        public static int wRoot = 0x7f0800cf;

        public static int wSub = 0x7f0800d0;

        public static int wVal = 0x7f0800d1;
    }

    public static final class layout {
        private layout() {}

        public static int widget_fast = 0x7f0b0029;

        public static int widget_fast_preview = 0x7f0b002a;

        public static int widget_fring = 0x7f0b002b;

        public static int widget_fring_preview = 0x7f0b002c;

        public static int widget_health = 0x7f0b002d;

        public static int widget_health_preview = 0x7f0b002e;

        public static int widget_kcal = 0x7f0b002f;

        public static int widget_kcal_preview = 0x7f0b0030;

        public static int widget_sleep = 0x7f0b0031;

        public static int widget_sleep_preview = 0x7f0b0032;

        public static int widget_steps = 0x7f0b0033;

        public static int widget_steps_preview = 0x7f0b0034;

        public static int widget_streak = 0x7f0b0035;

        public static int widget_streak_preview = 0x7f0b0036;

        public static int widget_weight = 0x7f0b0037;

        public static int widget_weight_preview = 0x7f0b0038;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_fg = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;

        public static int w_fast = 0x7f0d0026;

        public static int w_fast_desc = 0x7f0d0027;

        public static int w_fring = 0x7f0d0028;

        public static int w_fring_desc = 0x7f0d0029;

        public static int w_health = 0x7f0d002a;

        public static int w_health_desc = 0x7f0d002b;

        public static int w_kcal = 0x7f0d002c;

        public static int w_kcal_desc = 0x7f0d002d;

        public static int w_sleep = 0x7f0d002e;

        public static int w_sleep_desc = 0x7f0d002f;

        public static int w_steps = 0x7f0d0030;

        public static int w_steps_desc = 0x7f0d0031;

        public static int w_streak = 0x7f0d0032;

        public static int w_streak_desc = 0x7f0d0033;

        public static int w_weight = 0x7f0d0034;

        public static int w_weight_desc = 0x7f0d0035;
    }

    public static final class style {
        private style() {}

        public static int Theme_TordaTix = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;

        public static int widget_fast_info = 0x7f100001;

        public static int widget_fring_info = 0x7f100002;

        public static int widget_health_info = 0x7f100003;

        public static int widget_kcal_info = 0x7f100004;

        public static int widget_sleep_info = 0x7f100005;

        public static int widget_steps_info = 0x7f100006;

        public static int widget_streak_info = 0x7f100007;

        public static int widget_weight_info = 0x7f100008;
    }
}

package cn.ixralio.app;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492865;

        public static int data_extraction_rules = 2131492864;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class drawable {
        private drawable() {}

        public static int scene_weight = 2130968610;

        public static int ic_stat_message = 2130968590;

        public static int scene_photo = 2130968609;

        public static int tool_methods = 2130968615;

        public static int tool_metabolism = 2130968614;

        public static int scene_move = 2130968608;

        public static int tool_ingredients = 2130968612;

        public static int ic_message = 2130968586;

        public static int ic_phone_landscape = 2130968587;

        public static int ic_launcher = 2130968584;

        public static int ic_phone_portrait = 2130968588;

        public static int ic_settings = 2130968589;

        public static int scene_food = 2130968606;

        public static int tool_calories = 2130968611;

        public static int scene_bmr = 2130968605;

        public static int ixralio_logo = 2130968604;

        public static int ic_membership = 2130968585;

        public static int tool_recipes = 2130968616;

        public static int tool_meal_replacement = 2130968613;

        public static int scene_foodbook = 2130968607;
    }
}

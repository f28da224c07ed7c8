/*
 * Holds the app's Android resource IDs as int fields, grouped into nested classes by resource kind
 * such as bool, color, drawable, integer, mipmap, string and xml. Callers read a field like
 * AppResources.drawable.logo and pass the number to Android resource or notification APIs.
 */
package app.zalvodex.twa;

/**
 * Resource IDs used in the app.
 */
public final class AppResources {
    /**
     * The private constructor blocks instantiation, so only the static members are used; each
     * nested class repeats the pattern.
     */
    private AppResources() {}

    /**
     * The nested class names match Android resource type names, so each field's kind can be read
     * from its path.
     */
    public static final class bool {
        /**
         * These fields are static but not final, so a value could be reassigned at runtime and
         * every reader would see the new number.
         */
        public static int enableNotification = 2130968578;
        public static int enableSiteSettingsShortcut = 2130968579;
        private bool() {}
    }

    public static final class color {
        public static int backgroundColor = 2131034141;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int ic_launcher_background = 2131034225;
        public static int navigationColor = 2131034881;
        public static int navigationColorDark = 2131034882;
        public static int navigationDividerColor = 2131034883;
        public static int navigationDividerColorDark = 2131034884;
        public static int shortcut_background = 2131034901;
        private color() {}
    }

    public static final class drawable {
        /**
         * Small icon for notifications built in ZalvodexNotifications.
         */
        public static int ic_notification_icon = 2131165360;
        public static int logo = 2131165364;
        public static int shortcut_legacy_background = 2131165438;
        public static int splash = 2131165439;
        private drawable() {}
    }

    public static final class integer {
        /**
         * This holds the ID of an integer resource, not the fade-out duration itself, which must
         * be looked up through Resources.
         */
        public static int splashScreenFadeOutDuration = 2131361860;
        private integer() {}
    }

    public static final class mipmap {
        /**
         * Decoded into the large icon bitmap in ZalvodexNotifications.
         */
        public static int ic_launcher = 2131623936;
        public static int ic_maskable = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int appName = 2131820572;
        public static int assetStatements = 2131820575;
        public static int fallbackType = 2131820620;
        public static int fullScopeUrl = 2131820625;
        public static int gcm_defaultSenderId = 2131820626;
        public static int generatorApp = 2131820627;
        public static int google_api_key = 2131820628;
        public static int google_app_id = 2131820629;
        public static int google_crash_reporting_api_key = 2131820630;
        public static int google_storage_bucket = 2131820631;
        public static int hostName = 2131820633;
        public static int launchUrl = 2131820636;
        public static int launcherName = 2131820637;
        public static int orientation = 2131820741;
        public static int project_id = 2131820747;
        public static int providerAuthority = 2131820748;
        public static int webManifestUrl = 2131820757;
        private string() {}
    }

    public static final class xml {
        /**
         * Entries in xml are IDs of XML resource files, not parsed content.
         */
        public static int filepaths = 2132017152;
        public static int shortcuts = 2132017154;
        private xml() {}
    }
}

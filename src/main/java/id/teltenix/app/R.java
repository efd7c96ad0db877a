package id.teltenix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_voice = 0x7F010000;

        private drawable() {}
    }
}

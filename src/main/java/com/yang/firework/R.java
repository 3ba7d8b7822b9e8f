package com.yang.firework;

public final class R {
    private R() {}

    public static final class attr {
        public static final int backgroundImage = 0x7f040040;
        public static final int plistFile = 0x7f0402c5;
        public static final int texture = 0x7f0403b7;

        private attr() {}
    }

    public static final class raw {
        public static final int particle_frag = 0x7f0f0005;
        public static final int particle_vert = 0x7f0f0006;
        public static final int simpe_fragment_shader = 0x7f0f0008;
        public static final int simple_vertex_shader = 0x7f0f0009;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 0x7f10004d;

        private string() {}
    }

    public static final class styleable {
        public static final int[] FireworkView = { 0x7f040040, 0x7f0402c5, 0x7f0403b7 };
        public static final int FireworkView_backgroundImage = 0;
        public static final int FireworkView_plistFile = 1;
        public static final int FireworkView_texture = 2;

        private styleable() {}
    }
}

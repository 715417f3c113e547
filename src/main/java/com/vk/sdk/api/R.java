package com.vk.sdk.api;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int com_vk_sdk_init_provider_enabled = 0x7f050003;

        private bool() {
        }
    }

    public static final class id {
        public static final int progress = 0x7f0902c5;

        public static final int webView = 0x7f0903e6;

        private id() {
        }
    }

    public static final class layout {
        public static final int vk_webview_auth_dialog = 0x7f0c010f;

        private layout() {
        }
    }

    public static final class string {
        public static final int vk_captcha_hint = 0x7f110435;

        public static final int vk_confirm = 0x7f110436;

        public static final int vk_retry = 0x7f110437;

        private string() {
        }
    }

    public static final class style {
        public static final int VK_Transparent = 0x7f12027d;

        private style() {
        }
    }
}

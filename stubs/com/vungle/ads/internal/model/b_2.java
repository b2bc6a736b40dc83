package com.vungle.ads.internal.model;

/**
 * Stand-in for the Vungle SDK's ad payload (AdPayload) under its obfuscated name, with its ad unit
 * (c_2), cacheable replacement (e_2) and template settings (h_2).
 */
public class b_2 {
    private final c_2 adUnit;

    public b_2(c_2 adUnit) {
        this.adUnit = adUnit;
    }

    public c_2 adUnit() {
        return adUnit;
    }

    public static class c_2 {
        private final String campaign;
        private final h_2 templateSettings;

        public c_2(String campaign, h_2 templateSettings) {
            this.campaign = campaign;
            this.templateSettings = templateSettings;
        }

        public String getCampaign() {
            return campaign;
        }

        public h_2 getTemplateSettings() {
            return templateSettings;
        }
    }

    public static class e_2 {
        private final String url;

        public e_2(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class h_2 {
    }
}

/*
 * Holds the fixed settings that XmlDialogLauncher.show reads before it checks for an update,
 * filled in through DialogSpecBuilder and frozen by build(). The builder starts with the XML
 * format, a DialogOption with theme 0 and enabled false, so a spec built without setEnabled(true)
 * makes show return at once.
 */
package update;

import android.content.Context;

/**
 * What XmlDialogLauncher shows: where the update description is, its format, the dialog look and
 * whether the check runs at all.
 */
public class DialogSpec {
    private final String url;
    private final ParserFormat format;
    private final DialogOption option;
    private final boolean enabled;

    private DialogSpec(String url, ParserFormat format, DialogOption option, boolean enabled) {
        this.url = url;
        this.format = format;
        this.option = option;
        this.enabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public ParserFormat getFormat() {
        return format;
    }

    public DialogOption getOption() {
        return option;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each setter returns the same builder, so calls chain. build() may be called more than once,
     * and each call copies the builder's current values into a new spec.
     */
    public static class DialogSpecBuilder {
        private String url;
        private ParserFormat format = ParserFormat.XML;
        private DialogOption option = new DialogOption(0);
        private boolean enabled;

        public DialogSpecBuilder(Context context) {
        }

        public DialogSpecBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DialogSpecBuilder setFormat(ParserFormat format) {
            this.format = format;
            return this;
        }

        public DialogSpecBuilder setOption(DialogOption option) {
            this.option = option;
            return this;
        }

        public DialogSpecBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DialogSpec build() {
            return new DialogSpec(url, format, option, enabled);
        }
    }
}

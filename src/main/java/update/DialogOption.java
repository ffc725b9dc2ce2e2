package update;

/**
 * Look of the update dialog: the theme resource it is built with (0 = the default dialog theme).
 */
public class DialogOption {
    private final int theme;

    public DialogOption(int theme) {
        this.theme = theme;
    }

    public int getTheme() {
        return theme;
    }
}

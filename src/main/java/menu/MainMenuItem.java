package menu;

import android.content.Context;
import android.graphics.Color;

/**
 * One card of the home menu grid: an id that the click handler switches on, a title, an icon
 * and a background colour.
 */
public class MainMenuItem {
    private int id;
    private String title;
    private int icon;
    private String color;
    private int style;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getStyle() {
        return style;
    }

    public CharSequence resolveTitle(Context context) {
        return title;
    }

    /**
     * The colour given to setColor ("#rrggbb") as a colour int.
     */
    public int getBackgroundColor() {
        return Color.parseColor(color);
    }
}

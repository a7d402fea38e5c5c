/*
 * Entry in a list of options: type is one of the TYPE_ constants, picking header, footer, divider
 * or item, and for TYPE_ITEM rows itemType is one of the ITEM_ constants saying which entry it is.
 */
package im.tower.plus.android.data;

public class MoreItem {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_DIVIDER = 3;
    public static final int TYPE_ITEM = 4;

    public static final int ITEM_NOTIFICATION = 1;
    public static final int ITEM_STAR = 2;
    public static final int ITEM_WEEKLY = 3;
    public static final int ITEM_SEARCH = 4;
    public static final int ITEM_HELP = 5;
    public static final int ITEM_LAUNCHPAD = 6;
    public static final int ITEM_LOGOUT = 7;
    public static final int ITEM_REPORTS = 8;
    public static final int ITEM_CHECKUPDATE = 9;
    public static final int ITEM_DOWNLOAD = 10;

    private String name;
    private int type;
    private int itemType;

    public MoreItem(int type, String name, int itemType) {
        this.type = type;
        this.name = name;
        this.itemType = itemType;
    }

    /**
     * For rows without a label: name stays null and itemType stays 0, which matches none of the
     * ITEM_ constants.
     */
    public MoreItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getItemType() {
        return itemType;
    }
}

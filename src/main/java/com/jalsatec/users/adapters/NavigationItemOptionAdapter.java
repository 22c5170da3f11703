package com.jalsatec.users.adapters;

/**
 * Data for one drawer row. NavigationDrawerAdapter uses isSubheader to pick the subheader layout
 * instead of the option layout.
 */
public class NavigationItemOptionAdapter {

    public String id;
    public String title;
    public int icon;
    public boolean isSubheader;
    public int counter;
    public boolean isVisible = true;
    /**
     * After construction, checked is always the inverse of isVisible.
     */
    public boolean checked = !isVisible;

    /**
     * Create a new NavigationItemOptionAdapter.
     * @param id     Item identifier.
     * @param title  Item title.
     * @param icon   Item icon paired code.
     * @param isSubhead Type of item, can be Subheaders of regular item.
     * @param counter Note counter.
     * @param isViz visibility
     */
    public NavigationItemOptionAdapter(String id, String title, int icon, boolean isSubhead, int counter, boolean isViz){
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.isSubheader = isSubhead;
        this.counter = counter;
        this.isVisible = isViz;
        this.checked = !isVisible;
    }

    /**
     * Create a new NavigationItemOptionAdapter.
     * @param id     Item identifier.
     * @param title  Item title.
     * @param icon   Item icon paired code.
     * @param isSubhead Type of item, can be Subheaders of regular item.
     */
    public NavigationItemOptionAdapter(String id, String title, int icon, boolean isSubhead){
        // Defaults: counter 0 and visible, which makes the item unchecked.
        this(id, title,icon,isSubhead, 0, true);
    }

    /**
     * Create a new NavigationItemOptionAdapter.
     * @param id     Item identifier.
     * @param title  Item title.
     * @param icon   Item icon paired code.
     */
    public NavigationItemOptionAdapter(String id, String title, int icon){
        // A regular option, not a subheader.
        this(id, title,icon,false);
    }

    /**
     * Get item code.
     * @return The identifier code string.
     */
    public String getId(){
        return id;
    }
}

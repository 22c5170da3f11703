package com.jalsatec.users.adapters;

/**
 * NavigationItemAdapter.
 * Store navigation items data.
 */
public class NavigationItemAdapter {

    public String id;
    public String title;
    public int icon;
    public boolean isHeader;
    public int counter;
    public boolean isVisible = true;
    /**
     * After construction, checked is always the inverse of isVisible.
     */
    public boolean checked = !isVisible;

    /**
     * Create a new NavigationItemAdapter.
     * @param id     Item identifier.
     * @param title  Item title.
     * @param icon   Item icon paired code.
     * @param isHead Type of item, can be header of regular item.
     * @param counter Note counter.
     * @param isViz visibility
     */
    public NavigationItemAdapter(String id, String title, int icon, boolean isHead, int counter, boolean isViz){
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.isHeader = isHead;
        this.counter = counter;
        this.isVisible = isViz;
        this.checked = !isVisible;
    }

    /**
     * Create a new NavigationItemAdapter.
     * @param id     Item identifier.
     * @param title  Item title.
     * @param icon   Item icon paired code.
     * @param isHead Type of item, can be header of regular item.
     */
    public NavigationItemAdapter(String id, String title, int icon, boolean isHead){
        // Defaults: counter 0 and visible, which makes the item unchecked.
        this(id, title,icon,isHead, 0, true);
    }

    /**
     * Create a new NavigationItemAdapter.
     * @param id     Item identifier.
     * @param title  Item title.
     * @param icon   Item icon paired code.
     */
    public NavigationItemAdapter(String id, String title, int icon){
        // A regular item, not a header.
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

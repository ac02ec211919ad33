/*
 * Adapts a header Menu into a flat list with two row kinds: section headings, and menu items with
 * an optional icon and subtitle. The constructor assigns every row a position. Heading rows go in
 * sectionTitles and item rows go in menuItems, and the two never share a position. getItem and
 * getItemViewType use this split to choose between them. Colours, sizes and padding come from
 * SiteManager's current theme, and each part is skipped when no theme is set.
 */
package app.fragment;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.mbl.m.R;

import app.links.LinkInfo;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.page.headers.Menu;
import app.page.headers.MenuItem;
import app.page.headers.MenuSection;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    /**
     * Total rows, counting heading rows as well as items.
     */
    public int itemCount = 0;
    /**
     * Position to heading text. An empty string marks a blank spacer row rather than a titled
     * heading.
     */
    public SparseArray<String> sectionTitles = new SparseArray<String>();
    public SparseArray<MenuItem> menuItems = new SparseArray<MenuItem>();
    public ColorStateList textColors;
    public final boolean leftDrawerTags;
    public static final String logTag = MenuAdapter.class.getSimpleName();

    /**
     * A null menu, a null section list or sections without items produce an empty adapter.
     */
    public MenuAdapter(Menu menu, boolean leftDrawerTags) {
        SparseBooleanArray dividers = new SparseBooleanArray();
        if (menu != null) {
            List<MenuSection> menuSections = menu.getSections();
            if (menuSections != null) {
                for (MenuSection menuSection : menuSections) {
                    String title = menuSection.title;
                    List<MenuItem> items = menuSection.items;
                    // Sections with no items add no rows, not even a heading.
                    if (items.size() > 0) {
                        // A heading row is added when the section has a title, or when rows
                        // already exist. So only a leading untitled section starts without one.
                        // For example, sections ("Main", 2 items), (null, 1 item) give rows 0
                        // "Main", 1–2 items, 3 "" spacer, 4 item, and itemCount 5.
                        if (title != null || itemCount > 0) {
                            if (title == null) {
                                title = "";
                            }
                            sectionTitles.put(itemCount, title);
                            itemCount++;
                        }
                        int ct = items.size();
                        for (int i = 0; i < ct; i++) {
                            menuItems.put(itemCount++, items.get(i));
                        }
                        dividers.put(itemCount - 1, true);
                    }
                }
            }
        }

        SiteTheme theme = SiteManager.getSiteTheme();
        if (theme == null) {
            Log.w(logTag, "menu adapter got null theme");
            textColors = null;
        } else {
            // ColorStateList takes the first matching state set. The pressed colour must come
            // first, because the empty set matches every state.
            textColors = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{},
            }, new int[]{
                    theme.navmenuLinkSelectedColor,
                    theme.navmenuLinkColor
            });
        }

        this.leftDrawerTags = leftDrawerTags;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Heading positions are checked first. Any other position returns the MenuItem, or null
        // when out of range.
        String sectionTitle = sectionTitles.get(position);
        if (sectionTitle != null) {
            return sectionTitle;
        }
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for headings and spacers and 0 for items. getViewTypeCount must stay at 2 to
        // match this.
        if (sectionTitles.get(position) != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        SiteTheme theme = SiteManager.getSiteTheme();

        // section headings and empty sections use their own layouts
        if (viewType != 0) {
            if (viewType != 1) {
                Log.e(logTag, "Problem in drawer adapter - view type out of bounds");
                return null;
            }
            // Heading rows are inflated fresh each time, and the recycled view is ignored.
            String sectionTitle = (String) getItem(position);
            // Both null and "" count as empty here, so untitled sections show the spacer layout,
            // which is 3 × standardPadding high.
            if (TextUtils.isEmpty(sectionTitle)) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navmenu_section_empty, null);
                if (theme != null) {
                    view.setMinimumHeight(theme.standardPadding * 3);
                    view.setBackgroundColor(theme.navmenuBackgroundColor);
                }
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navmenu_section_heading, null);
                int horizontalPadding = (int)parent.getContext().getResources().getDimension(R.dimen.navListItemTextHorizontalPadding);
                if (theme != null) {
                    ((TextView) view).setTextColor(theme.navmenuTextColor);
                    view.setBackgroundColor(theme.navmenuBackgroundColor);
                    // The top padding is 3 × standardPadding. The other sides use the list item's
                    // horizontal padding dimension.
                    view.setPadding(horizontalPadding, theme.standardPadding * 3, horizontalPadding, horizontalPadding);

                }
                TextView textView = (TextView) view;
                textView.setText((String) getItem(position));
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
            }
            return view;
        }

        // inflate a new menu item layout unless the passed-in view can be re-used
        if (view == null || view.findViewById(R.id.navmenuItemTitle) == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navmenu_item, null);
            TextView textView = ((TextView) view.findViewById(R.id.navmenuItemTitle));

            if (textColors != null) {
                textView.setTextColor(textColors);
            }
            if (theme != null) {
                textView.setTextSize(theme.baseFontSize);
                view.setBackgroundColor(theme.navmenuListBackgroundColor);
                TextView subtitle = (TextView) view.findViewById(R.id.navmenuItemSubtitle);
                subtitle.setTextColor(theme.navmenuSecondaryTextColor);
                // The subtitle is three quarters of the base size, for example 16 gives 12.
                subtitle.setTextSize(Math.round(theme.baseFontSize * 0.75));
            }
        }

        // viewType is 0, not a section divider.
        MenuItem menuItem = (MenuItem) getItem(position);
        ImageView imageView = ((ImageView) view.findViewById(R.id.navmenuItemIcon));
        LinkInfo iconLink = menuItem.iconLink;
        View textLayout = view.findViewById(R.id.navMenuTextContainer);

        if(iconLink != null) {
            // Picasso loads the icon asynchronously, and no completion callback is passed.
            Picasso.get()
                    .load(iconLink.getUrl())
                    .into(imageView, null);

            imageView.setVisibility(View.VISIBLE);

            String contentDescription = menuItem.contentDescription;
            if(contentDescription != null) {
                imageView.setContentDescription(contentDescription);
            }

            // adjust the padding when an image is present
            textLayout.setPadding(textLayout.getPaddingRight(), textLayout.getPaddingTop(), textLayout.getPaddingRight(), textLayout.getPaddingBottom());
        }
        else {
            // adjust the padding when an image is not present
            int horizontalPadding = (int) parent.getContext().getResources().getDimension(R.dimen.navListItemTextHorizontalPadding);
            textLayout.setPadding(horizontalPadding, textLayout.getPaddingTop(), textLayout.getPaddingRight(), textLayout.getPaddingBottom());

            imageView.setVisibility(View.GONE);
        }

        TextView textView = ((TextView) view.findViewById(R.id.navmenuItemTitle));
        textView.setText(menuItem.title);

        String subtitleText = menuItem.subtitle;
        TextView subtitleView = ((TextView) view.findViewById(R.id.navmenuItemSubtitle));
        if (!TextUtils.isEmpty(subtitleText)) {
            subtitleView.setText(subtitleText);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // When leftDrawerTags is set, the tag goes under the left_drawer_list key, so readers must
        // use getTag(R.id.left_drawer_list). Otherwise they use plain getTag().
        if (leftDrawerTags) {
            view.setTag(R.id.left_drawer_list, menuItem.tag);
        } else {
            view.setTag(menuItem.tag);
        }
        return view;
    }
}

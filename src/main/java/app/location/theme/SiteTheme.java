/*
 * Holds colors and sizes for the app's theme, seeded from resource defaults and overwritten from a
 * JSON object of style keys. parseColor turns hex strings into packed ARGB ints and parseDimension
 * turns CSS-like lengths into integer sizes; each falls back to the current value on input it
 * cannot read. Listeners register weakly in a static list, and notifyListeners posts their
 * callbacks to the main thread. loadFromJson does not notify, so notifyListeners must follow it
 * for listeners to see the new values.
 */
package app.location.theme;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import edu.mbl.m.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.application.KurogoApplication;

public class SiteTheme {

    public int navbarBackgroundColor;
    /**
     * navbarTextColor and navbarTextSize have no resource default and stay 0 until JSON sets them.
     */
    public int navbarTextColor;
    /**
     * Null until JSON supplies navbar_icon_style; isDarkTheme reads it.
     */
    public String navbarIconStyle;
    public int navbarTextSize;

    public int navmenuBackgroundColor;
    public int navmenuBorderColor;
    public int navmenuLinkColor;
    public int navmenuLinkSelectedColor;
    public int navmenuListBackgroundColor;
    public int navmenuTextColor;
    public int navmenuSecondaryTextColor;
    public int navmenuFooterTextColor;

    public int fullScreenLoaderBackgroundColor;
    public int fullScreenLoaderForegroundColor;

    public int bodyBackgroundColor;

    public int baseFontSize;
    public int standardPadding;

    /**
     * Holds weak references, so registering does not keep a listener alive; entries whose listener
     * was collected stay in the list and are skipped when notifying.
     */
    public static final ArrayList<WeakReference<ThemeListener>> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so notifications run on the UI thread whatever thread calls
     * notifyListeners.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public interface ThemeListener {
        public void onSiteThemeUpdated();
    }

    /**
     * Needs the application context; the list background reuses the navmenu background default and
     * the footer text copies the navmenu text color.
     */
    public SiteTheme(){
        Resources res = KurogoApplication.appContext.getResources();
        navbarBackgroundColor = res.getColor(R.color.defaultNavbarBackgroundColor);
        navmenuBackgroundColor = res.getColor(R.color.defaultNavmenuBackgroundColor);
        navmenuBorderColor = res.getColor(R.color.defaultNavmenuBorderColor);
        navmenuLinkColor = res.getColor(R.color.defaultNavmenuLinkColor);
        navmenuLinkSelectedColor = res.getColor(R.color.defaultNavmenuLinkSelectedColor);
        navmenuListBackgroundColor = res.getColor(R.color.defaultNavmenuBackgroundColor);
        navmenuTextColor = res.getColor(R.color.defaultNavmenuTextColor);
        navmenuSecondaryTextColor = res.getColor(R.color.defaultNavmenuSecondaryTextColor);
        navmenuFooterTextColor = navmenuTextColor;
        fullScreenLoaderBackgroundColor = res.getColor(R.color.defaultFullScreenLoaderBackgroundColor);
        fullScreenLoaderForegroundColor = res.getColor(R.color.boldBlack);
        bodyBackgroundColor = res.getColor(R.color.bodyBackground);
        baseFontSize = 16;
        standardPadding = 12;
    }

    /**
     * Compares by identity against every live entry, so a listener already registered is neither
     * added nor called again; a new one is called at once on the caller's thread.
     */
    public static void addListener(ThemeListener l) {
        boolean known = false;
        for (WeakReference<ThemeListener> ref : listeners) known |= ref.get() == l;
        if (!known) {
            listeners.add(new WeakReference<ThemeListener>(l));
            l.onSiteThemeUpdated();

        }
    }

    /**
     * Accepts 3 to 8 hex digits with an optional leading #, in the forms RGB, ARGB, RRGGBB or
     * AARRGGBB. E.g. #F80 gives alpha 0xFF, red 0xFF, green 0x88 and blue 0x00, packed as
     * 0xFFFF8800, while 80FF0000 gives alpha 0x80 with pure red. Empty or non-matching input
     * returns defaultColor.
     */
    public static int parseColor(String colorString, int defaultColor){

        if(colorString.length() > 0 && colorString.matches("#?[[A-F][a-f][0-9]]{3,8}") )
        {
            //Drop the hash if present, confirms above
            if (colorString.charAt(0) == '#')
                colorString = colorString.substring(1);

            //Hex digits per channel: 2 for 6 or more chars, else 1
            int channelDigits, alpha = 15, red, green, blue;
            // Six or more digits mean two digits per channel and alpha 255 unless given; fewer
            // mean one digit and alpha 15, which the doubling below turns into 255.
            if (colorString.length() >= 6)
            {
                alpha = 255;
                channelDigits = 2;
            }
            else
            {
                channelDigits = 1;
            }

            try
            {
                //4 and 8 char forms start with the alpha channel
                if (colorString.length() == 4 || colorString.length() == 8)
                {
                    alpha = Integer.parseInt(colorString.substring(0, channelDigits), 16);
                    colorString = colorString.substring(channelDigits);
                }

                red = Integer.parseInt(colorString.substring(0, channelDigits), 16);
                green = Integer.parseInt(colorString.substring(channelDigits, channelDigits * 2), 16);
                blue = Integer.parseInt(colorString.substring(channelDigits * 2, channelDigits * 3), 16);

                if (channelDigits == 1)
                {
                    // OR-ing a digit with itself shifted left by 4 repeats it, e.g. 8 becomes
                    // 0x88.
                    alpha = alpha | (alpha << 4);
                    red = red | (red << 4);
                    green = green | (green << 4);
                    blue = blue | (blue << 4);
                }

                // Packs A, R, G and B from the high byte to the low; an alpha of 0x80 or more
                // makes the int negative, as Android color ints are.
                return (((((alpha << 8) | red) << 8) | green) << 8) | blue;
            }
            catch (Exception ex)
            {
                ex.toString();
            }
        }
        return defaultColor;
    }

    /**
     * Reads a leading number and unit, e.g. 1.5em with base 16 gives 24 and 12px gives 12; px and
     * pt return the number truncated, while em and rem scale by baseFontSize. Zero or negative
     * numbers, unknown units such as cm, and strings without a unit return defaultDimension.
     */
    public static int parseDimension(String dimensionString, int defaultDimension, int baseFontSize){
		/*
		Relative units:
		em: ems, the current font size
		ex: x-height, the height of the letter "x"
		px: pixels, a pixel is a little dot on the screen.
		Absolute units:
		in: inches -- 1 inch is equal to 2.54 centimeters.
		cm: centimeters
		mm: millimeters
		pt: points -- the points used by CSS 2.1 are equal to 1/72th of an inch.
		pc: picas -- 1 pica is equal to 12 points.
		 */
        if(dimensionString.length() > 0 ) {
            Pattern pattern = Pattern.compile("([\\d\\.\\-]+)(\\w+)");
            Matcher matcher = pattern.matcher(dimensionString);
            // find locates the first number-unit pair anywhere in the string, so any text before
            // it is ignored.
            if(matcher.find()){
                float dimension = Float.valueOf(matcher.group(1));
                if(dimension > 0){
                    String units = matcher.group(2);
                    switch (units) {
                        case "px":
                            return (int) dimension;
                        case "em"://current font size
                        case "rem"://root em
                            return (int) (dimension * baseFontSize);
                        case "pt":
                            return (int) dimension;
                        case "%":
                            return (int) ((dimension * baseFontSize) / 100);
                        default:
                            return defaultDimension;
                    }
                }
            }
        }

        return defaultDimension;
    }


    /**
     * Missing or JSON-null keys leave a field unchanged, and each parse uses the current value as
     * its fallback. Only body_background_color is read inside styles, where findValue finds it at
     * any depth; every other key is read from the top level.
     */
    public void loadFromJson(JsonNode jsonNode){
        JsonNode node;
        if(!((node = jsonNode.get("styles")) == null || node.isNull())){
            JsonNode bodyBgcolorNode;
            if(!((bodyBgcolorNode = node.findValue("body_background_color")) == null || bodyBgcolorNode.isNull())){
                bodyBackgroundColor = parseColor(bodyBgcolorNode.asText(), bodyBackgroundColor);
            }
        }
        if(!((node = jsonNode.get("navbar_background_color")) == null || node.isNull())){
            navbarBackgroundColor = parseColor(node.asText(), navbarBackgroundColor);
        }
        if(!((node = jsonNode.get("navbar_text_color")) == null || node.isNull())){
            navbarTextColor = parseColor(node.asText(), navbarTextColor);
        }
        if(!((node = jsonNode.get("navbar_icon_style")) == null || node.isNull())){
            navbarIconStyle = node.asText("light");
        }
        if(!((node = jsonNode.get("navmenu_background_color")) == null || node.isNull())){
            navmenuBackgroundColor = parseColor(node.asText(), navmenuBackgroundColor);
        }
        if(!((node = jsonNode.get("navmenu_border_color")) == null || node.isNull())){
            navmenuBorderColor = parseColor(node.asText(), navmenuBorderColor);
        }
        if(!((node = jsonNode.get("navmenu_footer_text_color")) == null || node.isNull())){
            navmenuFooterTextColor = parseColor(node.asText(), navmenuFooterTextColor);
        }
        if(!((node = jsonNode.get("navmenu_link_color")) == null || node.isNull())){
            navmenuLinkColor = parseColor(node.asText(), navmenuLinkColor);
        }
        if(!((node = jsonNode.get("navmenu_link_selected_color")) == null || node.isNull())){
            navmenuLinkSelectedColor = parseColor(node.asText(), navmenuLinkSelectedColor);
        }
        if(!((node = jsonNode.get("navmenu_list_background_color")) == null || node.isNull())){
            navmenuListBackgroundColor = parseColor(node.asText(), navmenuListBackgroundColor);
        }
        if(!((node = jsonNode.get("navmenu_text_color")) == null || node.isNull())){
            navmenuTextColor = parseColor(node.asText(), navmenuTextColor);
        }
        if(!((node = jsonNode.get("navmenu_secondary_text_color")) == null || node.isNull())){
            navmenuSecondaryTextColor = parseColor(node.asText(), navmenuSecondaryTextColor);
        }
        if(!((node = jsonNode.get("fullscreen_loader_background_color")) == null || node.isNull())){
            fullScreenLoaderBackgroundColor = parseColor(node.asText(), fullScreenLoaderBackgroundColor);
        }
        if(!((node = jsonNode.get("fullscreen_loader_foreground_color")) == null || node.isNull())){
            fullScreenLoaderForegroundColor = parseColor(node.asText(), fullScreenLoaderForegroundColor);
        }
        // base_font_size is applied before the two sizes below so their em values scale by the new
        // base; for the base itself the old value is used, e.g. 2em over a base of 16 gives 32.
        if(!((node = jsonNode.get("base_font_size")) == null || node.isNull())){
            baseFontSize = parseDimension(node.asText(), baseFontSize, baseFontSize);
        }

        if(!((node = jsonNode.get("standard_padding")) == null || node.isNull())){
            standardPadding = parseDimension(node.asText(), standardPadding, baseFontSize);
        }
        if(!((node = jsonNode.get("navbar_text_size")) == null || node.isNull())){
            navbarTextSize = parseDimension(node.asText(), navbarTextSize, baseFontSize);
        }
    }

    /**
     * Matches dark without regard to case; a null style counts as not dark.
     */
    public boolean isDarkTheme() {

        return ((navbarIconStyle != null) && (navbarIconStyle.toLowerCase(Locale.ENGLISH).equals("dark")));

    }

    /**
     * Does nothing when no listener was ever registered; otherwise one posted task later calls
     * each listener still alive, on the main thread.
     */
    public void notifyListeners() {

        if(listeners.size() > 0){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(WeakReference<ThemeListener> listener : listeners) {

                        ThemeListener l = listener.get();
                        if(l!=null)
                            l.onSiteThemeUpdated();

                    }
                }
            });
        }


    }

}

/*
 * Maps Android data binding layout resource ids and root view tags to the generated binding
 * classes for five layouts. LAYOUT_IDS turns a resource id into a small local index that drives
 * the switch in getDataBinder, and TAG_LAYOUT_IDS maps a root tag back to its resource id.
 * getDataBinder checks that the root view's tag has the form "layout/<name>_0" before it builds
 * the binding. collectDependencies adds the base adapters mapper, so its layouts and variables
 * also resolve.
 */
package welbemex.kurogo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import edu.mbl.m.R;

import ui.binding.KgouiPullRefreshBinding;
import ui.binding.LoginWebBinding;
import ui.binding.PullRefreshWebBinding;
import ui.binding.UrlActionBarBinding;
import app.core.binding.ViewPagerViewModelBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * SparseIntArray.get returns 0 for a missing key, so local indices start at 1 and 0 means the
   * layout is not handled here.
   */
  public static final SparseIntArray LAYOUT_IDS = new SparseIntArray(5);

  static {
    LAYOUT_IDS.put(R.layout.fragment_browser, 1);
    LAYOUT_IDS.put(R.layout.fragment_browser_no_nav, 2);
    LAYOUT_IDS.put(R.layout.fragment_kgo, 3);
    LAYOUT_IDS.put(R.layout.fragment_login, 4);
    LAYOUT_IDS.put(R.layout.view_pager_view_model, 5);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Dependent mappers are consulted for layout ids this mapper does not know.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // An unknown layoutId gives 0, which skips the switch and returns null.
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      // A handled layout must have a root tag; without one the method throws instead of returning
      // null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // A handled layout whose tag does not match throws rather than falling back, e.g. a
          // fragment_browser view tagged "layout/fragment_kgo_0" gets IllegalArgumentException.
          if("layout/fragment_browser_0".equals(tag)) {
            return new UrlActionBarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_browser is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/fragment_browser_no_nav_0".equals(tag)) {
            return new PullRefreshWebBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_browser_no_nav is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/fragment_kgo_0".equals(tag)) {
            return new KgouiPullRefreshBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_kgo is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/fragment_login_0".equals(tag)) {
            return new LoginWebBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_login is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/view_pager_view_model_0".equals(tag)) {
            return new ViewPagerViewModelBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_pager_view_model is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and no layout here has a multi-root case, so a
      // tagged array of a handled layout still returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Root tags of the handled layouts ("layout/<name>_0") to their layout ids.
   */
  private static final HashMap<String, Integer> TAG_LAYOUT_IDS = new HashMap<String, Integer>(5);

  static {
    TAG_LAYOUT_IDS.put("layout/fragment_browser_0", R.layout.fragment_browser);
    TAG_LAYOUT_IDS.put("layout/fragment_browser_no_nav_0", R.layout.fragment_browser_no_nav);
    TAG_LAYOUT_IDS.put("layout/fragment_kgo_0", R.layout.fragment_kgo);
    TAG_LAYOUT_IDS.put("layout/fragment_login_0", R.layout.fragment_login);
    TAG_LAYOUT_IDS.put("layout/view_pager_view_model_0", R.layout.view_pager_view_model);
  }

  /**
   * Binding variable ids to their names: 0 is every property, 7 the view model the bindings take.
   */
  private static final SparseArray<String> BR_NAMES = new SparseArray<String>(2);

  static {
    BR_NAMES.put(0, "_all");
    BR_NAMES.put(7, "viewModel");
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer layoutId = TAG_LAYOUT_IDS.get(tag);
    // e.g. "layout/fragment_kgo_0" gives R.layout.fragment_kgo, while any other string gives 0.
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids not listed, e.g. 7 gives "viewModel" and 3 gives null.
    return BR_NAMES.get(localId);
  }
}

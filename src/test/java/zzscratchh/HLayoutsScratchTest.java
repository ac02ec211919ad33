package zzscratchh;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import edu.mbl.m.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HLayoutsScratchTest {
    @Test
    public void inflateAll() throws Exception {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inf = LayoutInflater.from(ctx);
        StringBuilder fails = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            String n = f.getName();
            int id = f.getInt(null);
            // only the app's own layouts
            if (!new java.io.File("src/main/res/layout/" + n + ".xml").exists()) continue;
            try {
                View v = inf.inflate(id, new FrameLayout(ctx), false);
                System.out.println("OK " + n + " -> " + v.getClass().getName());
            } catch (Throwable t) {
                fails.append(n).append(": ").append(t).append(" / ").append(t.getCause()).append('\n');
            }
        }
        int[] bound = {R.layout.fragment_browser, R.layout.fragment_browser_no_nav, R.layout.fragment_kgo, R.layout.fragment_login, R.layout.view_pager_view_model};
        for (int id : bound) {
            try {
                ViewDataBinding b = DataBindingUtil.inflate(inf, id, new FrameLayout(ctx), false);
                b.setVariable(7, id == R.layout.view_pager_view_model ? new app.model.DefaultItemModel() : new app.browser.DialogViewModel());
                b.executePendingBindings();
                System.out.println("BOUND " + b.getClass().getName());
            } catch (Throwable t) {
                t.printStackTrace();
                fails.append("bind ").append(id).append(": ").append(t).append('\n');
            }
        }
        new RemoteViews(ctx.getPackageName(), R.layout.notification_big_picture_and_text_expanded).apply(ctx, new FrameLayout(ctx));
        ctx.getResources().getDrawable(R.drawable.busybox, ctx.getTheme());
        ctx.getResources().openRawResource(R.raw.post_interceptor).close();
        android.content.res.XmlResourceParser p = ctx.getResources().getXml(R.xml.file_paths);
        p.close();
        assertEquals("", fails.toString());
    }
}

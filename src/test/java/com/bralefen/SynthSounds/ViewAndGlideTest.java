/*
 * Checks two parts of app setup under Robolectric. One test checks that DetachingRecyclerView
 * drops its adapter once it is taken out of its window. The other checks that Glide, as Glide.get
 * builds it for the application, uses the PREFER_ARGB_8888 decode format.
 */
package com.bralefen.SynthSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewAndGlideTest {
    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemovedFromTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter with one item, so the view has an adapter to hold and something to lay
        // out.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // setContentView attaches the view to the activity's window.
        activity.setContentView(view);
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        // Removing the view from its parent detaches it from the window, and that is when the
        // adapter must be cleared.
        assertNull(view.getAdapter());
    }

    @Test
    public void glideIsBuiltWithTheManifestModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached through reflection; if it is missing,
        // NoSuchMethodException fails the test.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}

/*
 * Checks, by reading Glide's private decodeFormat field through reflection, that the Glide
 * instance built for the test application uses PREFER_ARGB_8888.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesInFullColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The field is private, so setAccessible is needed before reading it from the singleton.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }
}

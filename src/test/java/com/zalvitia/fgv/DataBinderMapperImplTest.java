/*
 * Checks that the app's data-binding mapper knows no layouts of its own: each binder lookup here
 * returns null, each layout tag maps to 0, only binding id 0 has a name, and its single dependency
 * is the library's base adapters mapper.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.databinding.DataBinderMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    @Test
    public void answersLookupsWithNoLayoutsOfItsOwnAndTheAdaptersAsItsDependency() {
        DataBinderMapper mapper = new DataBinderMapperImpl();
        View view = new View(RuntimeEnvironment.getApplication());
        assertNull(mapper.getDataBinder(null, view, R.layout.activity_card));
        assertNull(mapper.getDataBinder(null, new View[] {view}, R.layout.activity_card));
        // An empty view array with layout id 0 also yields null rather than failing.
        assertNull(mapper.getDataBinder(null, new View[0], 0));
        assertEquals(0, mapper.getLayoutId("layout/activity_card_0"));
        assertEquals(0, mapper.getLayoutId(null));
        // Binding id 0 is the catch-all _all; id 1 has no name.
        assertEquals("_all", mapper.convertBrIdToString(0));
        assertNull(mapper.convertBrIdToString(1));

        List<DataBinderMapper> dependencies = mapper.collectDependencies();
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}

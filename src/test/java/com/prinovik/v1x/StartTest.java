/*
 * Checks under Robolectric that the application starts up, then launches its built-in program and
 * shows a window whose views contain the text v1x.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void builtinProgramOpensTheMainWindowWithTheAppName() {
        JApp app = (JApp) org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(app.startup_ok());
        JUi ui = LuaApp.launch().get();
        assertTrue(LuaApp.texts(ui.getWindow().getDecorView()).contains("v1x"));
    }
}

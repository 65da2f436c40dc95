/*
 * Tests drive ads from Lua through the bridge function kept at _G[-1], called as J('JUi',
 * 'JUiAds', network, command, argument), and read back what the network reports to the
 * UiAds.applovin and UiAds.adcolony handlers each program defines. LuaApp.bootWith starts the app
 * with the program, LuaApp.launch starts the activity, and LuaApp.idle runs queued main-looper
 * work, which is when load, fill and display callbacks arrive. Ad items placed in a container
 * carry their unit or zone in _text_top and report their results as item events instead.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Ads through JUiAds and ad items, with the SDK stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Lua prefix that binds the bridge function stored under integer key -1 of the globals to a
     * local, so each evaluated string can call J(...) directly.
     */
    private static final String J = "local J = _G[-1] ";

    @Test
    public void interstitialsReportTheirEventsToUiAds() throws Exception {
        // Each handler appends to the global ads, "event=value;" for applovin and "event;" for
        // adcolony, so the order of callbacks shows in one string.
        JApp app = LuaApp.bootWith("ads = ''\n"
                + "function UiAds.applovin(ev, v) ads = ads .. ev .. '=' .. tostring(v) .. ';' end\n"
                + "function UiAds.adcolony(ev) ads = ads .. ev .. ';' end\n");
        LuaApp.launch();
        assertEquals("true", LuaApp.eval(app, J + "return J('JUi', 'JUiAds', 'any')"));
        LuaApp.eval(app, J + "J('JUi', 'JUiAds', 'applovin', 'lib.initialize', 'max')"
                + " J('JUi', 'JUiAds', 'applovin', 'interstitial.initialize', 'unit1')"
                + " J('JUi', 'JUiAds', 'applovin', 'interstitial.load')");
        // is_ready is still false here because nothing has loaded until the looper runs at the
        // next idle.
        assertEquals("false", LuaApp.eval(app, J + "return J('JUi', 'JUiAds', 'applovin', 'interstitial.is_ready')"));
        LuaApp.idle();
        // A single idle yields initialized, loaded and displayed in that order, with no separate
        // show command issued.
        assertEquals("lib.initialized=true;interstitial.loaded=unit1;interstitial.displayed=unit1;", LuaApp.eval(app, "return ads"));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The displayed interstitial is a dialog whose only text is "Ad".
        assertEquals(Collections.singletonList("Ad"), LuaApp.texts(shown.getWindow().getDecorView()));
        // Cleared before the dismiss so that only the hidden event remains to compare.
        LuaApp.eval(app, "ads = ''");
        shown.dismiss();
        LuaApp.idle();
        assertEquals("interstitial.hidden=unit1;", LuaApp.eval(app, "return ads"));

        // AdColony is not configured yet, as in a new process: the stand-in's state outlives a test.
        java.lang.reflect.Field context = com.adcolony.sdk.AdColony.class.getDeclaredField("context");
        // The field is static, so set takes null as its target; setAccessible lets reflection
        // write it whatever its access.
        context.setAccessible(true);
        context.set(null, null);
        LuaApp.eval(app, "ads = ''");
        // Requesting before lib.initialize returns false, and not_filled arrives at the next idle.
        assertEquals("false", LuaApp.eval(app, J + "return J('JUi', 'JUiAds', 'adcolony', 'interstitial.request', 'zone1')"));
        LuaApp.idle();
        assertEquals("interstitial.not_filled;", LuaApp.eval(app, "return ads"));

        LuaApp.eval(app, "ads = ''");
        assertEquals("true true", LuaApp.eval(app, J + "return tostring(J('JUi', 'JUiAds', 'adcolony', 'lib.initialize', 'app1'))"
                + " .. ' ' .. tostring(J('JUi', 'JUiAds', 'adcolony', 'interstitial.request', 'zone1'))"));
        LuaApp.idle();
        assertEquals("interstitial.filled;interstitial.opened;", LuaApp.eval(app, "return ads"));
        // ads was not cleared after the previous check, so only its end is compared; an empty zone
        // returns false and reports not_filled.
        assertEquals("false", LuaApp.eval(app, J + "return J('JUi', 'JUiAds', 'adcolony', 'interstitial.request', '')"));
        LuaApp.idle();
        assertTrue(LuaApp.eval(app, "return ads").endsWith("interstitial.not_filled;"));
        // An unknown network raises a Lua error containing "Not implemented", which pcall catches.
        assertTrue(LuaApp.eval(app, J + "local ok, e = pcall(J, 'JUi', 'JUiAds', 'other', 'x') return e").contains("Not implemented"));
    }

    @Test
    public void failedInterstitialLoadReportsTheMessage() throws Exception {
        // This handler overwrites ads, so only the last event is left.
        JApp app = LuaApp.bootWith("function UiAds.applovin(ev, v) ads = ev .. '=' .. tostring(v) end\n");
        LuaApp.launch();
        // An empty unit id makes the load fail, and the failure message is passed as the value.
        LuaApp.eval(app, J + "J('JUi', 'JUiAds', 'applovin', 'interstitial.initialize', '') J('JUi', 'JUiAds', 'applovin', 'interstitial.load')");
        LuaApp.idle();
        assertEquals("interstitial.load_failed=load failed", LuaApp.eval(app, "return ads"));
    }

    @Test
    public void adItemsShowAdsAndSendTheirEvents() throws Exception {
        // Every ad item has _event_flags 0x800, which is 2048, the event code in the expected
        // strings; on_next hands the five items over once for ns 1 and an empty page with -1, -1,
        // 0 afterwards.
        JApp app = LuaApp.bootWith(J + "events = ''\n"
                + "local function ad(id, layout, unit) return {_instance_id = id, _layout_type = layout, _present_flags = 1 + 8, _text_top = unit, _event_flags = 0x800} end\n"
                + "local body = {ad(1, 11, 'banner'), ad(2, 12, 'mrec'), ad(3, 13, 'zone1'), ad(4, 14, ''), ad(5, 11, '')}\n"
                + "local sent = false\n"
                + "function UiContainer.on_next(id, ns) if sent or ns ~= 1 then return {}, -1, -1, 0 end sent = true return {_items = body}, 1, #body, -1 end\n"
                + "function UiContainer.on_item_event(cid, iid, ev, target, flag, name) events = events .. iid .. ':' .. ev .. ':' .. name .. ';' end\n"
                + "function Ui.on_create() J('JUi', 'JUiAds', 'adcolony', 'lib.initialize', 'app1')"
                + " J('JUi', 'JUiContainer', 'create', 1, {layout = 4}) J('JUi', 'JUiContainer', 'body_add', 1) end\n");
        JUi ui = LuaApp.launch().get();
        LuaApp.idle();
        String events = LuaApp.eval(app, "return events");
        // Items 1 and 2 (layouts 11 and 12) load through applovin, item 3 (layout 13, zone1) fills
        // through adcolony, item 4 with an empty zone is not filled, and item 5 (layout 11, empty
        // unit) fails to load.
        for (String e : new String[] {"1:2048:applovin.loaded;", "2:2048:applovin.loaded;", "3:2048:adcolony.filled;",
                "4:2048:adcolony.not_filled;", "5:2048:applovin.load_failed;"}) {
            assertTrue(events, events.contains(e));
        }
        // Only the three items that loaded or filled show an ad, so "Ad" appears three times.
        assertEquals(3, Collections.frequency(LuaApp.texts(ui.getWindow().getDecorView()), "Ad"));
    }
}

/*
 * Puts in-app messages onto a real activity and checks rendering, theming, clicks, dismissal and
 * the events reported. start initializes with in-app messaging on and a listener that logs
 * trigger, click and dismiss per id, then sets up Act, which forwards onStart and onStop to
 * CoreProxy so the SDK sees it as the foreground activity. show feeds one message to
 * updateMessages and idles until a message view appears or the message leaves the parsed set. sent
 * polls the server's events. The last test calls buildMessage directly to check how the default
 * theme and the message theme are layered.
 */
package sdk.main.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.usermost.android.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ir.beltetra.android.sdk.InTrackInAppMessageTheme;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.ModalMessage;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

@RunWith(RobolectricTestRunner.class)
public class InAppDisplayTest {
    public static class Act extends FragmentActivity {
        /**
         * CoreProxy.onStart runs after the framework's onStart, and onStop runs before the
         * framework's onStop.
         */
        @Override protected void onStart() { super.onStart(); CoreProxy.onStart(this); }
        @Override protected void onStop() { CoreProxy.onStop(); super.onStop(); }
    }

    private final List<String> heard = new ArrayList<>();
    private ActivityController<Act> ac;

    private Act start() throws Exception {
        TestSdk.init(TestSdk.config().setEnableInAppMessaging(true).setInAppMessageListener(new InAppMessageListener() {
            public void onMessageTrigger(InAppMessageData m) { heard.add("trigger " + m.id); }
            public void onMessageClick(InAppMessageData m) { heard.add("click " + m.id); }
            public void onMessageDismiss(InAppMessageData m) { heard.add("dismiss " + m.id); }
        }));
        ac = Robolectric.buildActivity(Act.class).setup();
        return ac.get();
    }

    private static View shown(Act a) {
        View v = a.findViewById(R.id.message_root);
        // Coupons use their own root id, so both ids are tried.
        return v != null ? v : a.findViewById(R.id.coupon_root);
    }

    private static View show(Act a, String id, String layout, String extra) throws Exception {
        // Each message has showCount 2 and null conditions, so it displays at once. Displaying
        // uses up one count, which the loop confirms by expecting 1.
        CoreInternal.sharedInstance().moduleIAM.updateMessages("[{\"id\":\"" + id + "\",\"layout\":\"" + layout
                + "\",\"title\":\"T" + id + "\",\"description\":\"B" + id + "\",\"showCount\":2,\"whenAndWhereConditions\":null" + extra + "}]");
        // Waiting also ends when the message leaves the parsed set, so a failed render returns
        // null without waiting the full five seconds.
        TestSdk.idleUntil(() -> shown(a) != null || !parsed().containsKey(id), 5000);
        return shown(a);
    }

    private static Map<String, IAMMessage> parsed() {
        return CoreInternal.sharedInstance().moduleIAM.getParsedMessages();
    }

    private static int color(View v, int id) {
        View x = v.findViewById(id);
        // Text views are checked by text colour. Buttons and all other views are checked by
        // background, which must be a ColorDrawable.
        return x instanceof TextView && !(x instanceof android.widget.Button) ? ((TextView) x).getCurrentTextColor() : ((ColorDrawable) x.getBackground()).getColor();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Map<?, ?> sent(String key, String id) throws InterruptedException {
        // Polls for up to ten seconds at 50 ms intervals and returns null if nothing matches.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Map<String, Object> e : TestSdk.server.events()) {
                Map<?, ?> s = (Map<?, ?>) e.get("segmentation");
                // An event matches only if both the internal key and the id in its segmentation
                // agree.
                if (("[INT]_" + key).equals(e.get("key")) && id.equals(s.get("id"))) return s;
            }
        }
        return null;
    }

    @Test
    public void eachLayoutShownWithItsThemeThenDismissed() throws Exception {
        Act a = start();
        // The theme sets the title, background and action background but no description colour, so
        // descriptions are expected in #424242.
        String theme = ",\"primaryButtonLabel\":\"Go\",\"secondaryButtonLabel\":\"No\",\"couponCode\":\"SAVE10\","
                + "\"theme\":{\"title_color\":\"#112233\",\"bg_color\":\"#445566\",\"action_bg_color\":\"#778899\"}";
        for (String layout : new String[]{"MODAL", "BANNER", "CARD", "IMAGE_ONLY", "COUPON"}) {
            String id = "L" + layout;
            View v = show(a, id, layout, theme);
            assertNotNull(layout, v);
            assertEquals(1, parsed().get(id).getShowCount());
            if (!layout.equals("IMAGE_ONLY")) {
                // Coupons put the background on coupon_content_root, and the other layouts put it
                // on content_root.
                assertEquals(Color.parseColor("#445566"), color(v, layout.equals("COUPON") ? R.id.coupon_content_root : R.id.content_root));
                assertEquals("T" + id, text(v, R.id.title_txt_view));
                assertEquals(Color.parseColor("#112233"), color(v, R.id.title_txt_view));
                assertEquals("B" + id, text(v, R.id.description_txt_view));
                assertEquals(Color.parseColor("#424242"), color(v, R.id.description_txt_view));
            }
            if (layout.equals("MODAL")) {
                assertEquals("Go", text(v, R.id.action_button));
                assertEquals(Color.parseColor("#778899"), color(v, R.id.action_button));
            }
            if (layout.equals("CARD")) {
                assertEquals("No", text(v, R.id.secondary_button));
                // With this theme, the card's primary button text is black.
                assertEquals(Color.BLACK, ((TextView) v.findViewById(R.id.primary_button)).getCurrentTextColor());
            }
            if (layout.equals("COUPON")) {
                assertEquals("SAVE10", text(v, R.id.coupon_txt_view));
                assertEquals(Color.parseColor("#778899"), color(v, R.id.coupon_code_container));
                // Clicking copy puts the coupon code on the clipboard as its first item.
                v.findViewById(R.id.copy_btn).performClick();
                assertEquals("SAVE10", ((android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
            }
            // Collapsing removes the view, drops the message from the parsed set and fires the
            // dismiss callback.
            v.findViewById(R.id.collapse_button).performClick();
            assertNull(shown(a));
            assertFalse(parsed().containsKey(id));
            assertTrue(heard.contains("trigger " + id) && heard.contains("dismiss " + id));
        }
        ac.pause().stop();
        // Events are looked up only after the activity is stopped. The banner closed through
        // collapse reports dismissType CLICK.
        assertNotNull(sent("IN_APP_DELIVERED", "LCOUPON"));
        assertEquals("CLICK", sent("IN_APP_CLOSED", "LBANNER").get("dismissType"));
    }

    @Test
    public void clickOpensUrlAndBadColourFails() throws Exception {
        Act a = start();
        View v = show(a, "c1", "MODAL", ",\"primaryButtonLabel\":\"Shop\",\"primaryButtonOnClick\":\"https://shop.example/x\"");
        // Clicking the action closes the message, removes it, fires the click callback and starts
        // an activity whose data is the configured URL.
        v.findViewById(R.id.action_button).performClick();
        assertNull(shown(a));
        assertFalse(parsed().containsKey("c1"));
        assertTrue(heard.contains("click c1"));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("https://shop.example/x", opened.getDataString());

        // An invalid colour string makes the render fail: nothing is shown, the message is
        // dropped, no trigger fires, and a view-failed event with reason UNSPECIFIED_RENDER_ERROR
        // is reported.
        assertNull(show(a, "f1", "BANNER", ",\"theme\":{\"description_color\":\"nocolour\"}"));
        assertFalse(parsed().containsKey("f1"));
        assertFalse(heard.contains("trigger f1"));
        ac.pause().stop();
        assertEquals("UNSPECIFIED_RENDER_ERROR", sent("IN_APP_VIEW_FAILED", "f1").get("reason"));
        assertEquals("https://shop.example/x", sent("IN_APP_CLICK", "c1").get("actionUrl"));
    }

    private static IAMMessage m(String json) {
        // Gson parses the raw message JSON into IAMMessage, which buildMessage then turns into a
        // layout-specific model.
        return new Gson().fromJson(json, IAMMessage.class);
    }

    @Test
    public void buildMessageLayersTheDefaultThemeUnderTheMessageTheme() throws Exception {
        // Judging by the assertions, the six default values are title, description, background,
        // action label and action background colours, followed by the font.
        TestSdk.init(TestSdk.config().setInAppMessageDefaultTheme(new InTrackInAppMessageTheme("#000001", "#000002", "#000003", "#000004", "#000005", "fontA")));
        ModuleIAM iam = CoreInternal.sharedInstance().moduleIAM;
        String b = "\"primaryButtonLabel\":\"P\",\"theme\":";

        // With a null theme, the card takes every default except the primary button text, which is
        // #000000 rather than the default label colour.
        CardMessage card = (CardMessage) iam.buildMessage(m("{\"layout\":\"CARD\"," + b + "null}"));
        assertEquals("#000001", card.getTitle().getHexColor());
        assertEquals("#000002", card.getBody().getHexColor());
        assertEquals("#000003", card.getBackgroundHexColor());
        assertEquals("fontA", card.getFont());
        assertEquals("#000000", card.getPrimaryAction().getButton().getText().getHexColor());
        assertEquals("#000005", card.getPrimaryAction().getButton().getButtonHexColor());

        // Message theme fields override the default one field at a time, so the font and label
        // change while the rest still comes from the default.
        card = (CardMessage) iam.buildMessage(m("{\"layout\":\"CARD\"," + b + "{\"action_label_color\":\"#0000AA\",\"font\":\"fontB\"}}"));
        assertEquals("#0000AA", card.getPrimaryAction().getButton().getText().getHexColor());
        assertEquals("fontB", card.getFont());

        // Empty strings count as unset and fall back to the defaults. Only the action background
        // set here is used.
        ModalMessage modal = (ModalMessage) iam.buildMessage(m("{\"layout\":\"MODAL\"," + b + "{\"title_color\":\"\",\"description_color\":\"\","
                + "\"bg_color\":\"\",\"action_label_color\":\"\",\"action_bg_color\":\"#0000BB\",\"font\":\"\"}}"));
        assertEquals("#000001", modal.getTitle().getHexColor());
        assertEquals("#000002", modal.getBody().getHexColor());
        assertEquals("#000003", modal.getBackgroundHexColor());
        assertEquals("fontA", modal.getFont());
        assertEquals("#000004", modal.getAction().getButton().getText().getHexColor());
        assertEquals("#0000BB", modal.getAction().getButton().getButtonHexColor());

        // With no layout, a CardMessage is built, and here the action text falls back to the
        // default label #000004.
        InAppMessage unspecified = iam.buildMessage(m("{" + b + "{\"title_color\":\"#0000CC\"}}"));
        assertTrue(unspecified instanceof CardMessage);
        assertEquals("#0000CC", unspecified.getTitle().getHexColor());
        assertEquals("#000004", unspecified.getAction().getButton().getText().getHexColor());

        String coupon = "{\"layout\":\"COUPON\",\"couponCode\":\"C1\",\"theme\":{\"action_bg_color\":\"#0000%s\",\"action_label_color\":\"#0000%s\"}}";
        // Swapping the two colours must give unequal messages, so equality depends on which field
        // holds which colour.
        assertNotEquals(iam.buildMessage(m(String.format(coupon, "AA", "BB"))), iam.buildMessage(m(String.format(coupon, "BB", "AA"))));
    }
}

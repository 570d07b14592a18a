/*
 * Drives the public tagging, event-group, login, session and pause calls and inspects the
 * "interactions" requests the stub receives. setUp starts the SDK with a plain Activity after the
 * base class has reset state and started the stub. Presence is checked with sent, which awaits the
 * payload holding a given name and fails if none arrives. Absence is checked with allSent only
 * after a later item was seen, so anything sent before it would already be there.
 */
package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.model.config.EventCatalog;
import com.teltatec.signalssdk.sdk.enums.PaymentMethod;
import com.teltatec.signalssdk.sdk.enums.PurchaseInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tags, event groups, user and session calls, and pause/resume, as the stand-in receives them. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest extends SdkTestSupport.StandInTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start(stub, new SdkTestSupport.Callback(), Activity.class);
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide cookie handler that the session test replaces.
        CookieHandler.setDefault(null);
    }

    /** The interactions payload holding the tag, by its "name:value" text. */
    private JSONObject sent(String tag) {
        // Matches the exact "name":"<tag>" pair; a tag with a value appears as a single name such
        // as "b:1".
        JSONObject payload = SdkTestSupport.awaitRequest(stub, "interactions", "\"name\":\"" + tag + "\"");
        assertNotNull(tag + " not sent", payload);
        return payload;
    }

    private String allSent() {
        return stub.received("interactions").toString();
    }

    @Test
    public void chainedTagsGoOutOnFlush() {
        // Both tags go out in one flushed payload, so the payload found by "b:1" must also hold
        // "a".
        PingOneSignals.addTag("a").addTag("b", "1").flush();
        assertTrue(sent("b:1").toString().contains("\"name\":\"a\""));
    }

    @Test
    public void blankTagIsRefused() {
        // The whitespace-only tag is refused while the next tag in the chain is still added.
        PingOneSignals.addTag("  ").addTag("after").flush();
        sent("after");
        assertFalse(allSent().contains("\"name\":\"\""));
    }

    @Test
    public void blacklistedTagIsDroppedAndFlushPatternSendsAtOnce() {
        PingOneSignals.addTag("blocked_tag");
        // No flush() follows: this tag alone must make the payload go out.
        PingOneSignals.addTag("flushme_now");
        sent("flushme_now");
        assertFalse(allSent().contains("blocked_tag"));
    }

    @Test
    public void eventGroupsBecomeCategoryTags() {
        // Enum names lower-case the same whatever the device's locale: Turkish has a dotless i.
        Locale locale = Locale.getDefault();
        // Under Turkish rules "I".toLowerCase() gives a dotless ı, so CREDIT_CARD would become
        // credıt_card unless lower-casing ignores the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        PingOneSignals.CHECKOUT.purchaseAttempt(PaymentMethod.CREDIT_CARD);
        // Restored at once, so only the first call runs under the Turkish locale.
        Locale.setDefault(locale);
        PingOneSignals.CHECKOUT.purchaseAttempt(new PurchaseInfo().setPaymentMethod(PaymentMethod.PAYPAL)
                .setPurchasePrice("9.99").setItemsQuantity(3));
        // Surrounding spaces are trimmed: the expected length tag counts the 16 characters of the
        // address alone.
        PingOneSignals.LOGIN.loginAttemptEmail(" jane@example.com ");
        // The "+" is dropped from the country code, and the national number is masked to its last
        // three digits, "*958".
        PingOneSignals.REGISTRATION.registrationAttemptPhoneNumber("+44", "020 7946 0958");
        PingOneSignals.CART.clearCart();
        PingOneSignals.flush();
        // Every expected tag is looked for in the payload found by the last call's tag, so all of
        // them must go out in that one flush.
        String payload = sent("cart.clear_cart").toString();
        for (String tag : new String[]{"checkout.purchase_attempt:credit_card", "checkout.purchase_attempt:paypal",
                "checkout.purchase_attempt_price:9.99", "checkout.purchase_attempt_quantity:3",
                // hash: String.hashCode of the trimmed text, in 1000 buckets
                "login.login_attempt_email_hash:323", "login.login_attempt_email_domain:example.com",
                "login.login_attempt_email_length:16",
                "registration.registration_attempt_phone_country_code:44",
                "registration.registration_attempt_phone_national_number:*958",
                "registration.registration_attempt_phone_hash:286"}) {
            assertTrue(tag, payload.contains("\"name\":\"" + tag + "\""));
        }
    }

    @Test
    public void loginSendsNewUserAndSession() throws Exception {
        PingOneSignals.login("user1");
        // login sends a SUCCESS_LOGIN tag carrying the new username.
        assertEquals("user1", sent("SUCCESS_LOGIN").getString("username"));
        PingOneSignals.login("user2", "session2");
        JSONObject payload = SdkTestSupport.awaitRequest(stub, "interactions", "\"username\":\"user2\"");
        // The two-argument login also sets the app session id.
        assertEquals("session2", payload.getString("appSessionId"));
        assertTrue(payload.toString().contains("\"name\":\"SUCCESS_LOGIN\""));
    }

    @Test
    public void logoutFlushesOldUserThenStartsSession() throws Exception {
        PingOneSignals.login("user1");
        sent("SUCCESS_LOGIN");
        PingOneSignals.logout();
        // The LOGOUT payload still carries the old username; exactly one initSession request
        // follows it.
        assertEquals("user1", sent("LOGOUT").getString("username"));
        assertTrue(SdkTestSupport.waitUntil(() -> stub.received("initSession").size() == 1));
        PingOneSignals.addTag("after_logout").flush();
        // Tags added after logout no longer carry user1.
        assertNotEquals("user1", sent("after_logout").getString("username"));
    }

    @Test
    public void sessionIdAndInstanceUUIDReachTheRequests() {
        // HttpURLConnection hands each request's URI to the default CookieHandler.
        List<URI> uris = new CopyOnWriteArrayList<>();
        CookieHandler.setDefault(new CookieHandler() {
            @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                uris.add(uri);
                return Collections.emptyMap();
            }
            @Override public void put(URI uri, Map<String, List<String>> headers) {}
        });
        // Surrounding whitespace is trimmed: " s-1 " becomes "s-1".
        PingOneSignals.setSessionId(" s-1 ");
        assertEquals("s-1", PingOneSignals.getSessionId());
        // There is no flush call: setting the session id alone produces a request carrying it.
        assertNotNull(SdkTestSupport.awaitRequest(stub, "interactions", "\"appSessionId\":\"s-1\""));
        String query = "instanceUUID=" + PingOneSignals.getInstanceUUID();
        // The query must be exactly instanceUUID=<uuid>, on a path containing /interactions/.
        assertTrue(uris.toString(), uris.stream().anyMatch(u -> u.getPath().contains("/interactions/") && query.equals(u.getQuery())));
    }

    @Test
    public void pauseDropsTagsUntilResume() {
        PingOneSignals.pause();
        // pause() itself sends an "SDK paused" tag.
        sent("SDK paused");
        PingOneSignals.addTag("while_paused");
        PingOneSignals.resume();
        PingOneSignals.flush();
        sent("SDK resumed");
        // The tag added while paused is dropped, not held back until resume.
        assertFalse(allSent().contains("while_paused"));
    }

    @Test
    public void pauseBehavioralDataStopsGesturesButNotTags() throws Exception {
        Field instance = SignalsCore.class.getDeclaredField("instance");
        // Reflection reaches SignalsCore's private static instance and its pointerManager field.
        Field serverClient = SignalsCore.class.getDeclaredField("pointerManager");
        instance.setAccessible(true);
        serverClient.setAccessible(true);
        PointerManager pointerManager = (PointerManager) serverClient.get(instance.get(null));
        PingOneSignals.pauseBehavioralData();
        // After pauseBehavioralData, GESTURES events for "Activity" are refused, while the tag
        // below still goes out.
        assertFalse(pointerManager.isAllowed(EventCatalog.EventType.GESTURES, "Activity"));
        PingOneSignals.addTag("still_tagged").flush();
        sent("still_tagged");
        PingOneSignals.resumeBehavioralData();
        // resumeBehavioralData allows gestures for "Activity" again.
        assertTrue(pointerManager.isAllowed(EventCatalog.EventType.GESTURES, "Activity"));
    }
}

/*
 * Runs MdmClient against an in-process MdmAgent under Robolectric, checking registration from
 * MainActivity, error reporting, registering again, matching each response to its own request, and
 * silence when no agent is installed. Broadcasts and callbacks are only delivered once idle()
 * drains the main looper, so each test idles before it asserts.
 */
package app.mdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.mdm.kiosk.StateStore;

import com.norvivel.android.mdm.settings.MainActivity;

import java.util.ArrayList;
import java.util.List;

import mdm.agent.MdmAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MdmClientTest {
    /**
     * Action of the request broadcast; the last test uses it to prove that no request went out.
     */
    private static final String REQUEST = "com.norvivel.android.mdm.integration.kiosksettings.REQUEST";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Queued broadcast deliveries and callbacks run only when this drains the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appRegistersWithTheAgentAtStart() {
        MdmAgent agent = MdmAgent.install(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // setup() runs onCreate, which registers the client and, with the agent present, sends the
        // request that registers the package.
        assertEquals(List.of("app.mdm.kiosk"), agent.registered);
        assertEquals("Registered as the kiosk settings app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agentErrorReachesPostRegisterFailed() throws JSONException {
        MdmAgent agent = MdmAgent.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The override renames the first action's function before sending, so the agent rejects
        // the request and its error text reaches the toast through postRegisterFailed.
        MdmClient client = new MdmClient(activity) {
            @Override
            public void executeJson(JSONObject json, ResponseCallback callback) {
                try {
                    json.getJSONObject("content").getJSONArray("actions").getJSONObject(0)
                            .put("function", "wipeDevice");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                super.executeJson(json, callback);
            }
        };
        client.register();
        StateStore.sendKioskSettingsRequest(client, activity);
        idle();
        assertTrue(agent.registered.isEmpty());
        assertEquals("Registration failed: unknown action wipeDevice", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerAgainAfterUnregisterReceivesResponses() {
        MdmAgent.install(app);
        MdmClient client = new MdmClient(app);
        client.register();
        // Checks that unregister leaves the client able to register again and still receive the
        // response to a later request.
        client.unregister();
        client.register();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String error) {
            }
        };
        client.executeJson(new JSONObject(), callback);
        idle();
        assertTrue(callback.isCompleted());
    }

    @Test
    public void responsesAreDispatchedToTheirOwnRequest() throws JSONException {
        // Each row pairs the response text sent back with the outcome the callback must report:
        // "success:done" still counts as success, while "maybe" matches neither form and becomes
        // "Invalid library response".
        String[][] cases = {
                {"error:x", "error x"},
                {"success", "success"},
                {"success:done", "success"},
                {"maybe", "error Invalid library response"},
        };
        MdmClient client = new MdmClient(app);
        client.register();
        List<String> outcomes = new ArrayList<>();
        for (String[] c : cases) {
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess() {
                    outcomes.add("success");
                }

                @Override
                public void onError(String error) {
                    outcomes.add("error " + error);
                }
            };
            client.executeJson(new JSONObject().put("case", c[0]), callback);
            // A response naming another request must be ignored, so the callback stays incomplete
            // until its own request string is echoed back.
            Intent other = new Intent("com.norvivel.android.mdm.integration.kiosksettings.RESPONSE")
                    .putExtra("request", "executeJson:{}").putExtra("response", "success");
            app.sendBroadcast(other);
            idle();
            assertFalse(callback.isCompleted());
            // Copies the decoy and swaps in the callback's own request, so only the response text
            // changes from case to case.
            app.sendBroadcast(new Intent(other).putExtra("request", callback.getRequest()).putExtra("response", c[0]));
            idle();
            assertTrue(callback.isCompleted());
            // remove(0) empties the list again, so each case sees only its own outcome.
            assertEquals(c[1], outcomes.remove(0));
        }
    }

    @Test
    public void withoutAgentNothingIsSent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No agent is installed here, so onCreate skips the request and none of the recorded
        // broadcasts may carry its action.
        assertFalse(new MdmClient(activity).isClientInstalled());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(REQUEST.equals(sent.getAction()));
        }
    }
}

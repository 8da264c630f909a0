/*
 * Drives Social under Robolectric through its screen, its Bluetooth adapter and its static fields.
 * phone() and open() prepare the device and reset Social's statics before a launch, and start()
 * also halts the bot thread so its replies stay out of the feed. Our message goes out as the
 * adapter's name with a Social prefix, while other phones are simulated with ACTION_FOUND
 * broadcasts. Work on Social's own threads is awaited by polling while the main looper idles.
 */
package com.cyleto.software.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Marker ids from very dissatisfied to very satisfied; shownLevel looks for the one that is
     * visible.
     */
    private static final int[] LEVELS = {R.id.level_very_dissatisfied, R.id.level_dissatisfied, R.id.level_neutral,
            R.id.level_satisfied, R.id.level_very_satisfied};

    /**
     * Set up by phone(); Social publishes our message or vote as this adapter's name, so tests
     * read it back.
     */
    private BluetoothAdapter adapter;
    private ActivityController<Social> controller;

    /** The phone's part: location granted, the Bluetooth adapter named. */
    private void phone(String adapterName) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Social restores its message from this name: "SocialJ:see you" gives "see you".
        adapter.setName(adapterName);
    }

    /** Bluetooth on, then the launcher opens Social. */
    private Social open(String adapterName) throws InterruptedException {
        phone(adapterName);
        // Enabled before launch so Social skips the ACTION_REQUEST_ENABLE request and goes on to
        // discovery.
        shadowOf(adapter).setEnabled(true);
        // These statics outlive an activity, so without the reset the entries, level and counters
        // of an earlier launch would carry into this one.
        Social.entries = null;
        Social.satisfaction = 0;
        Social.messageCount = 0;
        Social.canBotReply = true;
        controller = Robolectric.buildActivity(Social.class).setup();
        await(() -> adapter.isDiscovering());
        return controller.get();
    }

    /** Opens Social with its bot thread stopped. */
    private Social start(String adapterName) throws InterruptedException {
        Social social = open(adapterName);
        stopBot();
        return social;
    }

    /**
     * botThread is static and replaced when a session starts, so this stops the thread of the
     * latest launch.
     */
    private static void stopBot() throws InterruptedException {
        // run() clears stopBot when it begins, so the stop is set once the thread sleeps.
        await(() -> Social.botThread.getState() == Thread.State.TIMED_WAITING);
        Social.botThread.stopBot = true;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 20 s for the threads of the app, running the main looper as Android would. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds of 10 ms; on timeout it returns quietly, so callers that need the condition
        // assert it afterwards.
        for (int k = 0; k < 2000 && !condition.getAsBoolean(); k++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static String text(Activity activity, int id) {
        // In R.id.social the feed is one line per message, each ending in a newline, newest first.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void post(Social social, String text) {
        social.messageInput.setText(text);
        social.findViewById(R.id.publicam_button).performClick();
    }

    private static void select(Social social, int position) {
        ((Spinner) social.findViewById(R.id.canal)).setSelection(position);
        idle();
    }

    private void found(Social social, String address, String name) {
        // Broadcasts ACTION_FOUND as a discovery round would; repeating an address models a later
        // round finding that phone again.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        social.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private static void entries(String... names) {
        Social.entries = new ArrayList<>();
        for (String name : names)
            Social.entries.add(new Social.DeviceEntry(name, "00:11:22:33:44:55"));
    }

    private static List<String> entryNames() {
        List<String> names = new ArrayList<>();
        for (Social.DeviceEntry entry : Social.entries)
            names.add(entry.name);
        return names;
    }

    private static int senderIcon(Social social) {
        // Badge resource: ic_account after our post, ic_group after another phone's message,
        // ic_robot after a bot reply.
        return shadowOf(social.findViewById(R.id.qui).getBackground()).getCreatedFromResId();
    }

    private static long vibration(Social social) {
        return shadowOf((Vibrator) social.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** The one level marker shown; fails when none or several are. */
    private static int shownLevel(Social social) {
        int shown = 0;
        for (int level : LEVELS) {
            if (social.findViewById(level).getVisibility() == View.VISIBLE) {
                // A second visible marker fails here; with none visible the method returns 0,
                // which fails the caller's comparison.
                assertEquals("one marker only", 0, shown);
                shown = level;
            }
        }
        return shown;
    }

    private static IntentForResult requested(Social social, int requestCode) {
        // Skips other requests until the wanted code: 0 enables Bluetooth, 1 asks to be
        // discoverable, 13 opens the consent screen.
        IntentForResult request = shadowOf(social).getNextStartedActivityForResult();
        while (request.requestCode != requestCode)
            request = shadowOf(social).getNextStartedActivityForResult();
        return request;
    }

    /** The options menu as the window makes it: created, then prepared, by Social. */
    private static Menu menu(Social social) {
        // No window builds the menu in a test, so a PopupMenu's menu is filled and then prepared
        // in Android's order.
        Menu menu = new PopupMenu(social, social.findViewById(R.id.canal)).getMenu();
        social.onCreateOptionsMenu(menu);
        social.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static SharedPreferences saved(Social social) {
        return social.getSharedPreferences(Social.class.getName() + "conf", Context.MODE_PRIVATE);
    }

    @Test
    public void startRestoresTheEarlierMessageAndStartsTheSession() throws Exception {
        Social social = start("SocialJ:see you");

        assertEquals("see you", text(social, R.id.missatge));
        assertEquals("see you", Social.myMessage);
        // Positions used: 0 is channel code "", 1 is "J", 5 is private with a number input.
        assertEquals(6, ((Spinner) social.findViewById(R.id.canal)).getCount());
        assertEquals("0 near (1 with the app)", text(social, R.id.info));
        assertTrue(Social.discoveryThread.isAlive());
    }

    @Test
    public void startWithBluetoothOffAsksToTurnItOn() throws Exception {
        phone("My phone");
        // No open() here, so botThread keeps an earlier launch's thread; the equality below shows
        // no bot starts while Bluetooth is off.
        Thread previousBot = Social.botThread;
        ActivityController<Social> declined = Robolectric.buildActivity(Social.class).setup();
        Social social = declined.get();

        IntentForResult request = shadowOf(social).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, request.requestCode);
        assertEquals(previousBot, Social.botThread);

        shadowOf(social).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(social.getString(R.string.MISSATGE_LOCATION), ShadowToast.getTextOfLatestToast());
        declined.destroy();

        social = Robolectric.buildActivity(Social.class).setup().get();
        request = shadowOf(social).getNextStartedActivityForResult();
        // Bluetooth goes on before RESULT_OK arrives, so Social then starts discovery and a new
        // bot thread.
        shadowOf(adapter).setEnabled(true);
        shadowOf(social).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(() -> adapter.isDiscovering());
        stopBot();
        assertNotSame(previousBot, Social.botThread);
        assertEquals("0 near (1 with the app)", text(social, R.id.info));
    }

    @Test
    public void postRenamesTheAdapterAndShowsTheMessage() throws Exception {
        Social social = start("My phone");

        // Trimmed, spaces collapsed, first letter capitalized, then broadcast with the "Social:"
        // prefix.
        post(social, "  hello    there ");
        assertEquals("Social:Hello there", adapter.getName());
        assertEquals("Hello there\n", text(social, R.id.social));
        assertEquals(R.drawable.ic_account, senderIcon(social));
        assertEquals(400, vibration(social));
        assertEquals("", text(social, R.id.missatge));

        // A blank post is ignored: no second entry, and the name is unchanged.
        post(social, "   ");
        assertEquals(1, Social.entries.size());
        assertEquals("Social:Hello there", adapter.getName());
    }

    @Test
    public void receivedNamesJoinTheFeedOnceAndCountAsNear() throws Exception {
        Social social = start("My phone");

        // The same name and address twice gives one line; "with the app" counts this phone plus
        // that sender.
        found(social, "00:11:22:33:44:01", "Social:hi");
        found(social, "00:11:22:33:44:01", "Social:hi");
        assertEquals("hi\n", text(social, R.id.social));
        assertEquals("1 near (2 with the app)", text(social, R.id.info));
        assertEquals(R.drawable.ic_group, senderIcon(social));

        // A new name from a known address adds a line on top instead of replacing the old one.
        found(social, "00:11:22:33:44:01", "Social:bye");
        assertEquals("bye\nhi\n", text(social, R.id.social));

        // A name without the Social prefix adds no entry or line but still counts as near.
        found(social, "00:11:22:33:44:02", "Headphones");
        assertEquals("bye\nhi\n", text(social, R.id.social));
        assertEquals(2, Social.entries.size());
        assertEquals("2 near (2 with the app)", text(social, R.id.info));
    }

    @Test
    public void channelsFilterTheFeed() throws Exception {
        Social social = start("My phone");
        // Public, J, private-42, a vote on "Social:hello" and an unprefixed name; the vote is a
        // feed line in no channel tried, and the unprefixed name shows in each.
        entries("Social:hello", "SocialJ:joke", "SocialP42:secret", "Social:Social:hello|1", "Phone");
        Social.refreshFeedFor(social);
        // Channel 0 lists the public and J messages, not the private one.
        assertEquals("Phone\njoke\nhello\n", text(social, R.id.social));

        select(social, 1);
        assertEquals("J", social.channel);
        assertEquals("Phone\njoke\n", text(social, R.id.social));

        select(social, 5);
        assertEquals(View.VISIBLE, social.personalInput.getVisibility());
        assertEquals(social.getString(R.string.CANAL_AVIS_PRIVAT), ShadowToast.getTextOfLatestToast());
        social.personalInput.setText("7");
        // refreshFeedFor is called after each code: 7 matches no private message, 42 matches the
        // "SocialP42" one.
        Social.refreshFeedFor(social);
        assertEquals("Phone\n", text(social, R.id.social));
        social.personalInput.setText("42");
        Social.refreshFeedFor(social);
        assertEquals("Phone\nsecret\n", text(social, R.id.social));

        select(social, 0);
        assertEquals("", social.channel);
        assertEquals(View.INVISIBLE, social.personalInput.getVisibility());
    }

    @Test
    public void cleanDropsTheMessagesOfTheChannel() throws Exception {
        Social social = start("My phone");
        // Codes 42 and 4 share a prefix: cleaning 42 keeps "SocialP4:d", so clean matches the
        // whole code.
        entries("Social:a", "SocialJ:b", "SocialP42:c", "SocialP4:d");

        select(social, 1);
        social.findViewById(R.id.clean_button).performClick();
        assertEquals(Arrays.asList("Social:a", "SocialP42:c", "SocialP4:d"), entryNames());

        select(social, 5);
        social.personalInput.setText("42");
        social.findViewById(R.id.clean_button).performClick();
        assertEquals(Arrays.asList("Social:a", "SocialP4:d"), entryNames());

        select(social, 0);
        social.findViewById(R.id.clean_button).performClick();
        // Channel 0 drops the public message but leaves the private one.
        assertEquals(Arrays.asList("SocialP4:d"), entryNames());
    }

    @Test
    public void voteIsBroadcastUntilTheScreenIsLeft() throws Exception {
        Social social = start("My phone");
        post(social, "hello");

        // A vote is "Social:" plus the voted message's name, "|" and its score: satisfied is 1,
        // very dissatisfied -2.
        social.findViewById(R.id.satisfied).performClick();
        assertEquals("Social:Social:Hello|1", adapter.getName());
        assertTrue(social.findViewById(R.id.satisfied).getAnimation() != null);
        assertEquals(200, vibration(social));

        // Pausing puts our message back as the name; a vote made while paused lasts until resume.
        controller.pause();
        assertEquals("Social:Hello", adapter.getName());
        social.findViewById(R.id.very_dissatisfied).performClick();
        assertEquals("Social:Social:Hello|-2", adapter.getName());
        controller.resume();
        assertEquals("Social:Hello", adapter.getName());
    }

    @Test
    public void votesReceivedOnOurMessageMoveTheLevel() throws Exception {
        Social social = start("My phone");
        post(social, "hello");

        found(social, "00:11:22:33:44:01", "Social:Social:Hello|2");
        // The phone keeps broadcasting its vote, so the next rounds find it again.
        found(social, "00:11:22:33:44:01", "Social:Social:Hello|2");
        // The vote moves the level but adds no feed line.
        assertEquals(1.0, Social.satisfaction, 0);
        assertEquals(R.id.level_satisfied, shownLevel(social));
        assertEquals("Hello\n", text(social, R.id.social));
    }

    @Test
    public void satisfactionIsWeightedClampedAndShownInOneBand() throws Exception {
        Social social = start("My phone");
        // With tapCount 2, three scores of 1 reach 1.5, half a point each: very satisfied.
        Social.tapCount = 2;
        for (int k = 0; k < 3; k++)
            Social.showSatisfactionOf(social, 1);
        assertEquals(1.5, Social.satisfaction, 0);
        assertEquals(R.id.level_very_satisfied, shownLevel(social));

        Social.tapCount = 1;
        // With tapCount 1, +2 would reach 3.5 but is held at 2.5; 0 changes nothing; -2 leaves
        // 0.5, satisfied.
        Social.showSatisfactionOf(social, 2);
        Social.showSatisfactionOf(social, 0);
        assertEquals(2.5, Social.satisfaction, 0);
        Social.showSatisfactionOf(social, -2);
        assertEquals(R.id.level_satisfied, shownLevel(social));

        // Three -2 go to -1.5, then clamp at -2.5, very dissatisfied; +2 gives -0.5, neutral; -1
        // gives -1.5, dissatisfied.
        for (int k = 0; k < 3; k++)
            Social.showSatisfactionOf(social, -2);
        assertEquals(-2.5, Social.satisfaction, 0);
        assertEquals(R.id.level_very_dissatisfied, shownLevel(social));
        Social.showSatisfactionOf(social, 2);
        assertEquals(R.id.level_neutral, shownLevel(social));
        Social.showSatisfactionOf(social, -1);
        assertEquals(R.id.level_dissatisfied, shownLevel(social));
    }

    private static void awaitFeed(Social social, String reply) throws InterruptedException {
        await(() -> text(social, R.id.social).startsWith(reply + "\n"));
        // Checked again so a timed-out wait reports the line actually seen.
        assertEquals(reply, text(social, R.id.social).split("\n")[0]);
    }

    @Test
    public void botGreetsThenAnswersOurMessage() throws Exception {
        Social social = open("My phone");
        try {
            awaitFeed(social, social.getString(R.string.BOT_1));
            assertEquals(R.drawable.ic_robot, senderIcon(social));

            post(social, "12*(3+4)");
            // Arithmetic in our message is answered with its result, 84.
            awaitFeed(social, social.getString(R.string.BOT_9) + " 84");
            assertEquals(R.drawable.ic_robot, senderIcon(social));
        } finally {
            // Stopped in finally so a failed wait leaves no bot posting during later tests.
            Social.botThread.stopBot = true;
        }
    }

    @Test
    public void botRepliesByKeywordGroup() throws Exception {
        Social social = start("My phone");
        Social.BotResponder bot = social.new BotResponder();

        // The first call gives BOT_1, the bot's greeting text; the next draws one of five joke
        // texts, so any of them passes.
        assertEquals(social.getString(R.string.BOT_1), bot.respuesta("a joke"));
        List<String> jokes = Arrays.asList(social.getString(R.string.BOT_2), social.getString(R.string.BOT_3),
                social.getString(R.string.BOT_4), social.getString(R.string.BOT_5), social.getString(R.string.BOT_63));
        assertTrue(jokes.contains(bot.respuesta("A JOKE about the weather")));
        assertEquals(social.getString(R.string.BOT_64), bot.respuesta("brrr"));
        assertEquals(social.getString(R.string.BOT_99), bot.respuesta("well-known"));
    }

    @Test
    public void settingsAreSavedAndRestoredAtTheNextStart() throws Exception {
        Social social = start("My phone");
        Menu menu = menu(social);
        social.onOptionsItemSelected(menu.findItem(R.id.MenuSound));
        social.onOptionsItemSelected(menu.findItem(R.id.MenuNotificam));
        social.onOptionsItemSelected(menu.findItem(R.id.MenuRobot));
        // Read with default true, so only a value Social wrote as false passes; the same holds for
        // "legal" below.
        assertFalse(saved(social).getBoolean("vibram", true));
        assertFalse(saved(social).getBoolean("notificam", true));
        assertFalse(saved(social).getBoolean("robot", true));

        Social again = start("My phone");
        assertFalse(again.vibrateOn || again.notifyOn || again.robotOn);
        menu = menu(again);
        assertFalse(menu.findItem(R.id.MenuSound).isChecked());
        assertFalse(menu.findItem(R.id.MenuNotificam).isChecked());
        assertFalse(menu.findItem(R.id.MenuRobot).isChecked());
    }

    private static void answerConsent(Social social, int button) throws InterruptedException {
        social.onOptionsItemSelected(menu(social).findItem(R.id.MenuSecurity));
        IntentForResult request = requested(social, 13);
        assertEquals(Legalitzam.class.getName(), request.intent.getComponent().getClassName());

        // Runs the consent screen on the intent Social sent and returns its result code to Social.
        Legalitzam legal = Robolectric.buildActivity(Legalitzam.class, request.intent).setup().get();
        legal.findViewById(button).performClick();
        assertTrue(legal.isFinishing());
        // The answer makes Social replace the bot thread and end the old discovery thread; the new
        // bot is then stopped.
        Thread session = Social.botThread, discovery = Social.discoveryThread;
        shadowOf(social).receiveResult(request.intent, shadowOf(legal).getResultCode(), null);
        assertNotSame(session, Social.botThread);
        await(() -> !discovery.isAlive());
        assertFalse(discovery.isAlive());
        stopBot();
    }

    @Test
    public void consentScreenAnswerIsSaved() throws Exception {
        Social social = start("My phone");

        answerConsent(social, R.id.refuse_button);
        assertFalse(social.consentAccepted);
        assertFalse(saved(social).getBoolean("legal", true));

        answerConsent(social, R.id.accept_button);
        assertTrue(social.consentAccepted);
        assertTrue(saved(social).getBoolean("legal", false));
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        Social social = start("My phone");
        social.onOptionsItemSelected(menu(social).findItem(R.id.MenuAbout));
        idle();
        // App name, version and a credit line, joined with a CRLF.
        assertEquals("Social v1.0\r\nPowered by Alex Rivera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoveryAsksToBeVisibleAndStartsNewRounds() throws Exception {
        Social social = start("My phone");
        // Social asks to be discoverable for 3600 seconds under code 1; declining shows the
        // MISSATGE_BLUETOOTH toast.
        IntentForResult request = requested(social, 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        assertEquals(3600, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(social).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(social.getString(R.string.MISSATGE_BLUETOOTH), ShadowToast.getTextOfLatestToast());

        found(social, "00:11:22:33:44:01", "Social:hi");
        // Ending the round makes Social start another, after which nearCount is 0 and tapCount 1.
        adapter.cancelDiscovery();
        await(() -> adapter.isDiscovering());
        assertTrue(adapter.isDiscovering());
        assertEquals(0, Social.nearCount);
        assertEquals(1, Social.tapCount);

        // Runtime permissions begin with API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            assertFalse(social.checkLocationPermission());
        } finally {
            // Restored in finally because SDK_INT is static and later tests would otherwise still
            // see 23.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}

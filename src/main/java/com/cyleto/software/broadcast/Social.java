/*
 * Runs a nearby message board over Bluetooth device names. The user's text is published by
 * renaming the local adapter to "Social<channel>:<text>", and other users' texts are read from the
 * names of devices found during discovery. DiscoveryThread restarts discovery every few seconds.
 * foundReceiver turns each found device into a count, a vote or a feed entry in the shared entries
 * list, and refreshFeed renders that list filtered by the selected channel. Votes are sent by
 * appending "|<vote>" to the adapter name and are summed into a clamped satisfaction score.
 * Startup runs onCreate, then the consent callback, then startBluetoothSession, which needs
 * Bluetooth enabled before it registers the receiver and starts DiscoveryThread and BotThread.
 */
package com.cyleto.software.broadcast;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import calculator.Calculator;

@SuppressWarnings("ReplacementOfInefficientCharMethod")
public class Social extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Stays null until startBluetoothSession runs, which is why exitApp, onPause and onResume test
     * it before use.
     */
    public BluetoothAdapter bluetoothAdapter;
    public EditText messageInput,personalInput;
    public TextView infoText, feedText;
    /**
     * Static, so a new session can interrupt the thread left by an earlier session or an earlier
     * instance of the activity.
     */
    public static DiscoveryThread discoveryThread;
    public static BotThread botThread;
    public ConsentInformation consentInfo;
    /**
     * Addresses of named devices seen in the current discovery round. DiscoveryThread and
     * startBluetoothSession replace it with an empty list, so nearCount counts distinct devices
     * per round.
     */
    public static ArrayList<String> foundAddresses= new ArrayList<>();
    /**
     * Keys are address plus full device name. A device that changes its vote has a new name, so
     * the new vote counts as a new key.
     */
    public static ArrayList<String> countedVotes= new ArrayList<>();
    /**
     * nearCount counts distinct named devices in the round. tapCount starts at 1 for this phone
     * and rises by one per new "Social" device, so a value of 1 means no other app device was
     * seen.
     */
    public static int nearCount=0,tapCount=1;
    /**
     * The text and repeat count are kept in fields so the Runnable in showToast can read them
     * later on the UI thread. originalName holds the adapter name from before the app renamed it.
     */
    public String toastText,originalName;
    public int toastRepeat;
    /**
     * The last text this phone published, without prefix. Empty means nothing is published, and
     * vote detection in foundReceiver needs it to be non-empty.
     */
    public static String myMessage = "";
    /**
     * Constant false, so log never prints.
     */
    public final boolean debug = false;
    /**
     * Set true after each non-private send and cleared by BotThread after one reply, so the bot
     * answers each message at most once.
     */
    public static boolean canBotReply = true;
    /**
     * Counts calls to BotResponder.respuesta for the life of the process; the first call always
     * returns BOT_1.
     */
    public static int messageCount = 0;
    /**
     * Feed entries, oldest first. It is static and onCreate only creates it when it is null, so
     * the feed survives activity recreation. Each name holds the full broadcast string, prefix
     * included.
     */
    public static ArrayList<DeviceEntry> entries;
    /**
     * Written by onPause and onResume and read by DiscoveryThread from its own thread.
     */
    public static boolean paused = false;
    public boolean vibrateOn = true;
    public boolean notifyOn = true;
    public boolean robotOn = true;
    /**
     * Running vote score in [-2.5, 2.5], built in showSatisfaction from each vote divided by
     * tapCount.
     */
    public static double satisfaction;
    /**
     * Channel code placed right after "Social" in names: "" is the general channel, and "D", "N",
     * "U", "J" and "P" are set in onItemSelected. "P" adds the personal key after the code.
     */
    public String channel = "";
    /**
     * Passed as the discoverable duration. onCreate sets it to 3600 on API 24 and later; otherwise
     * it stays 0.
     */
    public int discoverableSeconds = 0;
    /**
     * Defaults to true, is overwritten by loadConfig, and decides whether initConsent and
     * onActivityResult choose personalized or non-personalized ads.
     */
    public boolean consentAccepted = true;


    /**
     * Registered for ACTION_FOUND in startBluetoothSession and unregistered in onDestroy. Each
     * found device may update the counts, apply a vote to satisfaction, or add a feed entry.
     */
    public BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                // Unnamed devices are skipped completely: they are neither counted nor shown.
                if(deviceName!=null) {
                    boolean alreadyFound = false;
                    for (String address : foundAddresses) {
                        if (deviceAddress.equals(address)) {
                            // Only addresses not yet recorded increase nearCount and tapCount
                            // below.
                            alreadyFound = true;
                            break;
                        }
                    }
                    if(!alreadyFound) {
                        foundAddresses.add(deviceAddress);
                        nearCount++;
                    }
                    // Only names with the "Social" prefix come from this app. Any other named
                    // device only raises nearCount.
                    if (deviceName.startsWith("Social")) {
                        if(!alreadyFound){
                            tapCount++;
                        }

                        boolean alreadySeen = false;
                        // A name with "|<vote>" that quotes our message carries a vote on it
                        if(deviceName.contains("|") && !"".equals(myMessage) && deviceName.contains(myMessage) ) {
                            int vote = 0;
                            try {
                                // The vote is the text after the first "|": "Social:Hi|-1" gives
                                // -1. Text that is not a number makes parseInt throw, the
                                // exception is swallowed, and the vote stays 0, which counts as
                                // neutral. The match with myMessage is a substring test, so a
                                // message "Hi" matches any name that contains "Hi".
                                vote = Integer.parseInt(deviceName.substring(deviceName.indexOf("|") + 1));
                            } catch (Exception e) {
                            }
                            // The phone keeps broadcasting its vote round after round; it counts once.
                            if(!countedVotes.contains(deviceAddress+deviceName)) {
                                countedVotes.add(deviceAddress+deviceName);
                                // Runs on the main thread, because the receiver was registered
                                // without a handler, so showSatisfaction may touch views.
                                showSatisfactionOf(Social.this, vote);
                            }
                        }else {
                            // Any other Social name is a message. It is deduplicated by the
                            // address and name pair, so a device that changes its text adds a new
                            // entry while a repeated broadcast of the same text does not.
                            for(DeviceEntry entry:entries)
                            {
                                if(deviceAddress.equals(entry.address) && deviceName.equals(entry.name)){
                                    alreadySeen = true;
                                    break;
                                }
                            }
                            if(!alreadySeen){
                                logMessage(Social.this, deviceName);
                                entries.add(new DeviceEntry(device));
                            }
                        }
                    }
                    // Runs for every named device, not only Social ones, so the near and tap
                    // counts on screen stay current.
                    refreshFeedFor(Social.this);
                }
            }
        }
    };

    /**
     * Asks the consent library for a status update. On success the status is set from the stored
     * consentAccepted flag. Both success and failure go on to startSession, so the Bluetooth
     * session begins only once this callback returns.
     */
    public final void initConsent() {
        consentInfo = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = {"pub-0000000000000000"};
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if(isConsentAccepted(Social.this))
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                else
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                startSession(Social.this);
            }
            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                startSession(Social.this);
            }
        });
    }

    /**
     * Requests the permission with request code 1 and returns false at once without waiting for
     * the answer. DiscoveryThread reaches this through requestDiscoverable on every round, so the
     * request repeats until the permission is granted.
     */
    public final boolean checkLocationPermission() {
        // Runtime permission checks are made only from API 23. On earlier versions this always
        // reports true.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when location permission is missing. A prompt to become discoverable is
     * launched whenever the adapter is not connectable and discoverable, and true is still
     * returned, so discovery starts while the prompt is open.
     */
    public final boolean requestDiscoverable() {
        if(!checkLocationPermission())
            return false;

        if(bluetoothAdapter.getScanMode()!=BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableSeconds);
            // Closes any earlier discoverable prompt started with request code 1, so repeated
            // rounds do not stack prompts.
            finishActivity(1);
            startActivityForResult(discoverableIntent, 1);
            log("Intent bluetooth "+ discoverableSeconds);
        }
        return true;
    }

    /**
     * Trims the text, collapses runs of spaces and capitalises the first character. Example: "
     * hello    world" trims to "hello    world", then the replace passes give "hello  world" and
     * "hello world", and the result is "Hello world". For "" the substring call throws, the
     * exception is caught and "" is returned. For null, trim throws and null comes back.
     */
    public final String normalizeMessage(String text){
        try {
            text = text.trim();
            while (text.startsWith(" ")) {
                text = text.substring(1);
            }
            while (text.contains("  ")) {
                text = text.replaceAll("  ", " ");
            }
            text = text.substring(0, 1).toUpperCase() + text.substring(1);
        }catch(Exception err){
            log("Error format");
        }
        return text;
    }

    /**
     * Width in dp is pixel width divided by density: 1080 px at density 2.75 gives 392.7, cast to
     * 392. That width selects an anchored adaptive banner for the current orientation.
     */
    public final AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the same name format that is broadcast, so refreshFeed filters local and received
     * entries by the same rules. Example: channel "D" and text "Hi" give "SocialD:Hi". Any
     * exception is swallowed, and the entry may then be missing.
     */
    public final void addMessage(String text, String address) {
        try {
            DeviceEntry entry;
            if("P".equals(channel)){
                entry = new DeviceEntry("Social"+channel+personalInput.getText().toString()+":"+text,address);
            }else {
                entry = new DeviceEntry("Social"+channel+":"+text, address);
            }
            entries.add(entry);

            refreshFeed();
        }catch(Exception err){
        }
    }

    /**
     * If Bluetooth is off, asks the user to enable it with request code 0, and onActivityResult
     * calls this method again on success. Otherwise it registers the receiver, restores any
     * earlier message, resets the counts and starts fresh threads.
     */
    public final void startBluetoothSession(){
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 0);
        }else{
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(foundReceiver, filter);

            // Saved so that exitApp can put the user's own adapter name back.
            originalName = bluetoothAdapter.getName();
            log("Usuari:"+originalName);

            String oldMessage = "";
            // Our message left in the adapter name from an earlier session ("Social...:<text>") is
            // restored as the current message.
            if(originalName.startsWith("Social") && originalName.contains(":")){
                // "SocialJ:Hello" gives "Hello". A private name "SocialPkey:Hi" gives "Hi",
                // because the cut is at the first colon.
                oldMessage = originalName.substring(originalName.indexOf(":")+1);
            }
            myMessage = oldMessage;
            messageInput.setText(myMessage);

            infoText.setText(getString(R.string.MISSATGE_SEARCHING));

            // Counts restart so the first refresh shows 0 near and 1 tap before any device is
            // found.
            foundAddresses = new ArrayList<>();
            nearCount=0;
            tapCount=1;
            refreshFeed();
            // A session started again stops the threads of the one before.
            if(discoveryThread!=null)
                discoveryThread.interrupt();
            if(botThread!=null) {
                botThread.stopBot = true;
                botThread.interrupt();
            }
            discoveryThread = new DiscoveryThread();
            discoveryThread.start();
            // The bot checks every 6000 ms whether it should reply.
            botThread = new BotThread(6000);
            botThread.start();
        }
    }

    /**
     * The result comes back to onActivityResult with request code 13, which stores the choice and
     * starts the Bluetooth session again.
     */
    public final void showConsentDialog() {
        log("Consent?");
        Intent intent = new Intent(getApplicationContext(),Legalitzam.class);
        startActivityForResult(intent, 13);
    }

    /**
     * The preference file is named after the class plus "conf", and every flag defaults to true.
     * The keys must match the ones in saveConfig. This must run after personalInput is looked up,
     * because it sets that field's text.
     */
    public final void loadConfig() {
        log("loadConfig");
        SharedPreferences savedValues = getSharedPreferences(getClass().getName()+"conf", MODE_PRIVATE);
        vibrateOn = savedValues.getBoolean("vibram", true);
        consentAccepted = savedValues.getBoolean("legal", true);
        robotOn = savedValues.getBoolean("robot", true);
        notifyOn = savedValues.getBoolean("notificam", true);
        personalInput.setText(savedValues.getString("privat","") );
    }

    /**
     * Rebuilds the feed text newest first and sets the sender icon from the newest entry. Only the
     * text after the first colon is shown, and names containing "|" are always hidden because they
     * carry votes, not messages.
     */
    public final void refreshFeed() {
        StringBuilder feed = new StringBuilder();
        if(entries!=null && entries.size()>0) {
            for (int k = (entries.size()-1); k >=0; k--) {
                String entry = entries.get(k).name;
                // Three cases. In the private channel, names start with "SocialP" plus the
                // personal key, so an empty key shows every private entry. In a named channel,
                // names start with "Social"+code. In the general channel, any "Social" name except
                // private ones is shown, so "SocialJ:joke" appears there too. All three need a
                // colon. "SocialD:x" shows under D and under general, but not under J.
                if (("P".equals(channel) && entry.startsWith("SocialP"+personalInput.getText().toString()) && entry.contains(":") && !entry.contains("|")) || (!"".equals(channel) && entry.startsWith("Social"+channel) && !entry.startsWith("SocialP") && entry.contains(":") && !entry.contains("|")) || ("".equals(channel) && entry.startsWith("Social") && !entry.startsWith("SocialP") && entry.contains(":") && !entry.contains("|"))) {
                    feed.append(entry.substring(entry.indexOf(":") + 1)).append("\n");
                }else{
                    if(!entry.startsWith("Social") &&  !entry.contains("|")){
                        feed.append(entry).append("\n");
                    }
                }

                // The first pass of the loop handles the newest entry. Its address selects the
                // icon: "BOT" for bot replies, "ME" for own messages, anything else for other
                // devices.
                if(k==entries.size()-1) {
                    String address = entries.get(k).address;
                    switch (address) {
                        case "BOT":
                            findViewById(R.id.qui).setBackground(getDrawable(R.drawable.ic_robot));
                            break;
                        case "ME":
                            findViewById(R.id.qui).setBackground(getDrawable(R.drawable.ic_account));
                            break;
                        default:
                            findViewById(R.id.qui).setBackground(getDrawable(R.drawable.ic_group));
                            break;
                    }
                    findViewById(R.id.qui).setVisibility(View.VISIBLE);
                }
            }
        }

        feedText.setText(feed);

        // Shows distinct nearby named devices, then the count of app devices including this phone,
        // using the labels from resources.
        String info = nearCount+" "+getString(R.string.MISSATGE_NEAR)+" ("+tapCount+" "+getString(R.string.MISSATGE_TAP)+")";
        infoText.setText(info);
    }


    public final void log(String text){
            if(debug)
                System.out.println("***INFO: "+text);
    }

    /**
     * Can be called from any thread, because the toasts are shown through runOnUiThread. A repeat
     * of 2 queues two long toasts with the same text.
     */
    public final void showToast(String text, int repeat) {
        toastText=text;
        toastRepeat=repeat;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int k=0;k<toastRepeat;k++)
                {
                    Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_LONG).show();
                }

            }

        });
    }

    /**
     * Plays the side-shake animation on the icon for the vote received, then adds the vote
     * weighted by 1/tapCount. With tapCount 4 and vote 2, the score rises by 0.5. The double cast
     * matters: integer division 2/4 would give 0. A neutral vote leaves the score unchanged.
     */
    public final void showSatisfaction(int vote) {
        Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.lateral);
        animation.setRepeatCount(3);
        if(vote==-2)
            findViewById(R.id.very_dissatisfied).startAnimation(animation);
        if(vote==-1)
            findViewById(R.id.dissatisfied).startAnimation(animation);
        if(vote==0)
            findViewById(R.id.neutral).startAnimation(animation);
        if(vote==1)
            findViewById(R.id.satisfied).startAnimation(animation);
        if(vote==2)
            findViewById(R.id.very_satisfied).startAnimation(animation);

        if(vote!=0) {
            satisfaction = satisfaction+((double) vote / tapCount);

            if (satisfaction > 2.5)
                satisfaction = 2.5;
            if (satisfaction < -2.5)
                satisfaction = -2.5;
        }

        // All five level markers are hidden first, so that exactly one band marker is shown after
        // the checks below.
        findViewById(R.id.level_very_dissatisfied).setVisibility(View.INVISIBLE);
        findViewById(R.id.level_dissatisfied).setVisibility(View.INVISIBLE);
        findViewById(R.id.level_neutral).setVisibility(View.INVISIBLE);
        findViewById(R.id.level_satisfied).setVisibility(View.INVISIBLE);
        findViewById(R.id.level_very_satisfied).setVisibility(View.INVISIBLE);

        // Bands are one unit wide around each integer: -1.5 falls in dissatisfied, 0.5 in
        // satisfied, 1.5 in very satisfied, and the clamped edges ±2.5 fall in the outer bands.
        if(satisfaction<-1.5)
            findViewById(R.id.level_very_dissatisfied).setVisibility(View.VISIBLE);
        if(satisfaction>=-1.5 && satisfaction<-0.5)
            findViewById(R.id.level_dissatisfied).setVisibility(View.VISIBLE);
        if(satisfaction>=-0.5 && satisfaction<0.5)
            findViewById(R.id.level_neutral).setVisibility(View.VISIBLE);
        if(satisfaction>=0.5 && satisfaction<1.5)
            findViewById(R.id.level_satisfied).setVisibility(View.VISIBLE);
        if(satisfaction>=1.5)
            findViewById(R.id.level_very_satisfied).setVisibility(View.VISIBLE);
    }

    /**
     * Writes the same keys loadConfig reads, including the personal channel key typed in
     * personalInput.
     */
    public final void saveConfig() {
        log("saveConfig");
        SharedPreferences savedValues = getSharedPreferences(getClass().getName()+"conf", MODE_PRIVATE);
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putBoolean("vibram",vibrateOn);
        editor.putBoolean("legal",consentAccepted);
        editor.putBoolean("robot",robotOn);
        editor.putBoolean("notificam",notifyOn);
        editor.putString("privat",personalInput.getText().toString() );
        editor.apply();
        editor.commit();
    }

    /**
     * Stops discovery, then puts the original adapter name back unless the current name starts
     * with "Social:", the general-channel prefix, which is left broadcasting. finishAffinity,
     * finish and System.exit end the process, which also ends BotThread.
     */
    public final void exitApp(){
        if(discoveryThread!=null)
            discoveryThread.interrupt();

        if(bluetoothAdapter!=null && !bluetoothAdapter.getName().startsWith("Social:"))
            bluetoothAdapter.setName(originalName);

        this.finishAffinity();
        finish();
        System.exit(0);
    }

    /**
     * Does nothing when vibration is turned off in the menu. The null check covers devices without
     * a vibrator service.
     */
    public final void vibrate(int millis) {
        if(vibrateOn) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if(v!=null)
                v.vibrate(millis);
        }
    }

    /**
     * Plays the zoom animation and renames the adapter so that it quotes the newest entry's full
     * name followed by the vote. Example: channel "", newest entry "Social:Hi", vote 1 gives
     * "Social:Social:Hi|1". On the phone that sent "Hi", foundReceiver sees "|" and "Hi" and
     * counts the vote. With an empty feed, get(-1) throws, the exception is swallowed and the name
     * is unchanged.
     */
    public final void broadcastVote(int voto) {
        Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.zoom);
        animation.setRepeatCount(3);
        if(voto==-2)
            findViewById(R.id.very_dissatisfied).startAnimation(animation);
        if(voto==-1)
            findViewById(R.id.dissatisfied).startAnimation(animation);
        if(voto==0)
            findViewById(R.id.neutral).startAnimation(animation);
        if(voto==1)
            findViewById(R.id.satisfied).startAnimation(animation);
        if(voto==2)
            findViewById(R.id.very_satisfied).startAnimation(animation);

        try {
            String lastName = entries.get(entries.size() - 1).name;
            bluetoothAdapter.setName("Social" + channel + ":" + lastName + "|" + voto);
        }catch(Exception err){
        }
        vibrate(200);
    }

    /**
     * Cancelling the enable request shows a toast, and the session does not start until another
     * attempt. A cancelled discoverable prompt only shows a toast, since DiscoveryThread asks
     * again next round. Code 2 only logs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is Bluetooth enable, 1 is discoverable, 13 is the consent screen.
        // RESULT_CANCELED means the user declined.
        if(requestCode==0 ){
            if(resultCode==Activity.RESULT_CANCELED){
                showToast(getString(R.string.MISSATGE_LOCATION),1);
            }else{
                startBluetoothSession();
            }
        }

        if(requestCode==1 ){
            if(resultCode==Activity.RESULT_CANCELED){
                showToast(getString(R.string.MISSATGE_BLUETOOTH),1);
            }
        }

        if(requestCode==2 ){
            log("DEBUG -> Tornar a l'app");
        }

        // Relies on initConsent having set consentInfo, which onCreate does before any menu use.
        // The choice is saved before the session starts again.
        if (requestCode == 13) {
            consentAccepted =(resultCode == Activity.RESULT_OK);
            saveConfig();
            if(consentAccepted)
                consentInfo.setConsentStatus(ConsentStatus.PERSONALIZED);
            else
                consentInfo.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

            startBluetoothSession();
        }
    }

    /**
     * Sets up the views, spinner, buttons and ad banner, then loads settings, asks for location
     * permission and begins the consent flow. The consent flow is what finally starts the
     * Bluetooth session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);

        log("Inici App");
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        if (entries == null) {
            entries = new ArrayList<>();
        }

        // From API 24 on, the discoverable request asks for an hour. Earlier versions pass the
        // default 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            discoverableSeconds = 3600;
        }


        messageInput=findViewById(R.id.missatge);
        messageInput.setEnabled(true);

        infoText=findViewById(R.id.info);
        infoText.setText(getString(R.string.MISSATGE_SEARCHING));
        infoText.setEnabled(false);

        feedText=findViewById(R.id.social);
        feedText.setEnabled(false);

        personalInput = findViewById(R.id.personal);
        // Hidden until the private channel is chosen in onItemSelected.
        personalInput.setVisibility(View.INVISIBLE);

        Spinner spinner = findViewById(R.id.canal);

        // onItemSelected matches by these texts, not by position, so the labels must stay equal to
        // the resource strings it compares.
        List<String> lista = new ArrayList<>();
        lista.add(getString(R.string.CANAL_SOCIAL));
        lista.add(getString(R.string.CANAL_ACUDITS));
        lista.add(getString(R.string.CANAL_LLIGAR));
        lista.add(getString(R.string.CANAL_NOVETATS));
        lista.add(getString(R.string.CANAL_URGENT));
        lista.add(getString(R.string.CANAL_PRIVAT));
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(this);

        Button buttonSend = findViewById(R.id.publicam_button);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input after normalizing publishes nothing. Otherwise the adapter is
                // renamed to carry the message, e.g. "SocialD:Hello", or "SocialPkey:Hello" in
                // private mode, and a local entry marked "ME" is added. A public send also lets
                // the bot reply once.
                myMessage = normalizeText(Social.this, getMessageInput(Social.this).getText().toString());

                if (!"".equals(myMessage)) {
                    logMessage(Social.this, "Clic Publicam");
                    if ("P".equals(getChannel(Social.this))) {
                        getBluetoothAdapter(Social.this).setName("Social" + getChannel(Social.this) + getPersonalInput(Social.this).getText().toString() + ":" + getMyMessage());
                    } else {
                        getBluetoothAdapter(Social.this).setName("Social" + getChannel(Social.this) + ":" + getMyMessage());
                    }
                    postMessage(Social.this, getMyMessage(), "ME");
                    vibrateFor(Social.this, 400);
                    if(!"P".equals(getChannel(Social.this))) {
                        setCanBotReply(true);
                    }
                }

                // The input is cleared and the keyboard hidden even when nothing was sent.
                getMessageInput(Social.this).setText("");
                if (Social.this.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(Social.this.getCurrentFocus().getWindowToken(), 0);
                }
            }
        });


        // Removes messages from the feed by name prefix. In the general channel only private
        // entries ("SocialP...") are kept, so every public channel is cleared. In any other
        // channel, entries starting with "Social"+code (plus the key for private) and a colon are
        // dropped, e.g. "SocialD:".
        Button buttonClean = findViewById(R.id.clean_button);
        buttonClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logMessage(Social.this, "Clic Clean Social" + getChannel(Social.this));
                findViewById(R.id.qui).setVisibility(View.INVISIBLE);

                ArrayList<DeviceEntry> newEntries = new ArrayList<>();
                String prefix = "Social" + getChannel(Social.this);
                if ("P".equals(getChannel(Social.this))) {
                    prefix += getPersonalInput(Social.this).getText().toString();
                }

                if ("".equals(getChannel(Social.this))) {
                    prefix += "P";
                    for (DeviceEntry entry : getEntries()) {
                        if (entry.name.startsWith(prefix))
                            newEntries.add(entry);
                    }
                } else {
                    prefix += ":";
                    for (DeviceEntry entry : getEntries()) {
                        if (!entry.name.startsWith(prefix))
                            newEntries.add(entry);
                    }
                }

                // Replaces the static list reference with a copy of the filtered list, then
                // redraws.
                setEntries((ArrayList<DeviceEntry>) newEntries.clone());
                refreshFeedFor(Social.this);
                vibrateFor(Social.this, 400);
            }
        });

        // The five face buttons map to votes -2 to 2, which broadcastVote sends out and
        // showSatisfaction later reads back with the same icon ids.
        ImageView buttonMuyInsatisfecho = findViewById(R.id.very_dissatisfied);
        buttonMuyInsatisfecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logMessage(Social.this,  "Vota very dissatisfied");
                castVote(Social.this, -2);
            }
        });

        ImageView buttonInsatisfecho = findViewById(R.id.dissatisfied);
        buttonInsatisfecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logMessage(Social.this,  "Vota dissatisfied");
                castVote(Social.this, -1);
            }
        });

        ImageView buttonNeutral = findViewById(R.id.neutral);
        buttonNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logMessage(Social.this,  "Vota neutral");
                castVote(Social.this, 0);
            }
        });

        ImageView buttonSatisfecho = findViewById(R.id.satisfied);
        buttonSatisfecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logMessage(Social.this,  "Vota satisfied");
                castVote(Social.this, 1);
            }
        });

        ImageView buttonMuySatisfecho = findViewById(R.id.very_satisfied);
        buttonMuySatisfecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logMessage(Social.this,  "Vota very satisfied");
                castVote(Social.this, 2);
            }
        });


        // The adaptive size needs the display metrics, so the banner is sized after it is added to
        // the container and before the request is loaded.
        FrameLayout adContainer = this.findViewById(R.id.ad_view_container);
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adView);
        adView.setAdSize(getAdSize());
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Settings must load before initConsent, because the consent callback reads
        // consentAccepted.
        loadConfig();
        checkLocationPermission();
        initConsent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only once Bluetooth is on.
        try {
            unregisterReceiver(foundReceiver);
        }catch(IllegalArgumentException err){
        }
    }

    /**
     * Maps the chosen label to a channel code. Each branch also needs the old code to differ, so
     * choosing the current channel again keeps it. Example: from "" picking the CANAL_LLIGAR label
     * sets "D".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        String text = parent.getItemAtPosition(position).toString();

        String oldChannel = channel;

        if (!"".equals(oldChannel) && getString(R.string.CANAL_SOCIAL).equals(text)) {
            channel = "";
        }else{
            if(!"D".equals(oldChannel) && getString(R.string.CANAL_LLIGAR).equals(text))
                channel = "D";
            else
                if(!"N".equals(oldChannel) && getString(R.string.CANAL_NOVETATS).equals(text))
                    channel = "N";
                else
                    if(!"U".equals(oldChannel) && getString(R.string.CANAL_URGENT).equals(text))
                        channel = "U";
                    else
                        if(!"J".equals(oldChannel) && getString(R.string.CANAL_ACUDITS).equals(text))
                            channel = "J";
                        else
                            if(!"P".equals(oldChannel) && getString(R.string.CANAL_PRIVAT).equals(text))
                                channel = "P";
        }

        // On a real change the feed is cleared and redrawn under the new filter. Choosing private
        // shows the key field and asks for a key when it is empty.
        if(!channel.equals(oldChannel)) {
            feedText.setText("");
            findViewById(R.id.qui).setVisibility(View.INVISIBLE);
            refreshFeed();
            if ("P".equals(channel)) {
                personalInput.setVisibility(View.VISIBLE);

                if ("".equals(personalInput.getText().toString())) {
                    showToast(getString(R.string.CANAL_AVIS_PRIVAT), 1);
                    personalInput.requestFocus();
                }
            } else {
                personalInput.setVisibility(View.INVISIBLE);
            }
        }
        // The log and the vibration happen on every selection, changed or not.
        log("Canvi canal a "+text);
        vibrate(400);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Each checkable item flips its own check mark, copies it into the matching flag and saves.
     * The security item reopens the consent screen, and its check mark follows consentAccepted
     * when the menu is next prepared. About shows the app name and version, and a failed version
     * lookup leaves just " v".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        vibrate(100);
        int id = item.getItemId();


        if (id == R.id.MenuSound) {
            item.setChecked(!item.isChecked());
            vibrateOn =item.isChecked();
            saveConfig();
            return true;
        }else if (id == R.id.MenuSecurity) {
            item.setChecked(consentAccepted);
            showConsentDialog();
            return true;
        }else if (id == R.id.MenuExit) {
            exitApp();
            return true;
        }else if (id == R.id.MenuAbout) {
            String texteit = getString(R.string.APLICATIU);
            try {
                texteit = texteit + " v";
                texteit = texteit + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            }catch(Exception err){
            }
            texteit = texteit + "\r\n";
            showToast(texteit+"Powered by Alex Rivera", 1);
            return true;
        }else if (id == R.id.MenuNotificam) {
            item.setChecked(!item.isChecked());
            notifyOn =item.isChecked();
            saveConfig();
            return true;
        }else if (id == R.id.MenuRobot) {
            item.setChecked(!item.isChecked());
            robotOn =item.isChecked();
            saveConfig();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If a vote is on air (the name contains "|"), the plain message name is put back, so the vote
     * stops broadcasting while the app is in the background. paused makes DiscoveryThread skip
     * rounds and sleep longer.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(bluetoothAdapter!=null && bluetoothAdapter.getName().contains("|")) {
            if ("P".equals(channel)) {
                bluetoothAdapter.setName("Social" + channel + personalInput.getText().toString() + ":" + myMessage);
            } else {
                bluetoothAdapter.setName("Social" + channel + ":" + myMessage);
            }
        }
        paused = true;
    }

    /**
     * Check marks are reset from the stored flags each time the menu opens, so they match
     * loadConfig and the latest toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.MenuSound).setChecked(vibrateOn);
        menu.findItem(R.id.MenuRobot).setChecked(robotOn);
        menu.findItem(R.id.MenuNotificam).setChecked(notifyOn);
        menu.findItem(R.id.MenuSecurity).setChecked(consentAccepted);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same restore on resume: the name is rebuilt from the current channel and message.
        if(bluetoothAdapter!=null && bluetoothAdapter.getName().contains("|")) {
            if ("P".equals(channel)) {
                bluetoothAdapter.setName("Social" + channel + personalInput.getText().toString() + ":" + myMessage);
            } else {
                bluetoothAdapter.setName("Social" + channel + ":" + myMessage);
            }
        }
        // DiscoveryThread starts discovering again on its next pass.
        paused = false;
    }

    /**
     * These static helpers take the Social instance explicitly, so listeners and inner threads
     * reach its members through them. They add no logic of their own.
     */
    public static String getChannel(Social social) {
        return social.channel;
    }

    public static EditText getPersonalInput(Social social) {
        return social.personalInput;
    }

    public static BluetoothAdapter getBluetoothAdapter(Social social) {
        return social.bluetoothAdapter;
    }

    public static void postMessage(Social social, String text, String address) {
        social.addMessage(text, address);
    }

    public static void vibrateFor(Social social, int millis) {
        social.vibrate(millis);
    }

    public static boolean getCanBotReply() {

        return canBotReply;
    }

    public static boolean setCanBotReply(boolean value) {
        canBotReply = value;
        return value;
    }

    public static String getMyMessage() {

        return myMessage;
    }

    public static String setMyMessage(String message) {
        myMessage = message;
        return message;
    }

    public static EditText getMessageInput(Social social) {
        return social.messageInput;
    }

    public static ArrayList<DeviceEntry> getEntries() {
        return entries;
    }

    public static ArrayList<DeviceEntry> setEntries(ArrayList<DeviceEntry> list) {
        entries = list;
        return list;
    }

    public static void refreshFeedFor(Social social) {
        social.refreshFeed();
    }

    public static void castVote(Social social, int vote) {
        social.broadcastVote(vote);
    }

    public static boolean isConsentAccepted(Social social) {
        return social.consentAccepted;
    }

    public static void startSession(Social social) {
        social.startBluetoothSession();
    }

    public static int getToastRepeat(Social social) {
        return social.toastRepeat;
    }

    public static String getToastText(Social social) {
        return social.toastText;
    }

    public static boolean isPaused(){
        return paused;
    }

    /**
     * Has side effects: it may request permission or launch the discoverable prompt.
     */
    public static boolean canRequestDiscoverable(Social social){
        return social.requestDiscoverable();
    }

    public static String normalizeText(Social social, String text){
        return social.normalizeMessage(text);
    }

    public static int setNearCount(int i){
        nearCount = i;
        return i;
    }

    /**
     * Post-increment: with nearCount 3 this returns 3 and leaves 4. incrementTapCount and
     * incrementMessageCount behave the same way.
     */
    public static int incrementNearCount(){
        return nearCount++;
    }

    public static int getTapCount(){
        return tapCount;
    }

    public static int setTapCount(int i){
        tapCount = i;
        return i;
    }

    public static int incrementTapCount(){
        return tapCount++;
    }

    public static ArrayList<String> getFoundAddresses(){
        return foundAddresses;
    }

    public static ArrayList<String> setFoundAddresses(ArrayList<String> addresses){
        foundAddresses = addresses;
        return addresses;
    }

    public static void showSatisfactionOf(Social social, int vote){
        social.showSatisfaction(vote);
    }

    public static boolean isRobotOn(Social social){

        return social.robotOn;
    }

    public static int getMessageCount(){
        return messageCount;
    }

    public static int incrementMessageCount(){
        return messageCount++;
    }

    public static void logMessage(Social social, String text){
        social.log(text);
    }

    /**
     * Runs discovery rounds in a loop until it is interrupted.
     */
    public class DiscoveryThread extends Thread{
        /**
         * A round starts only when the app is not paused, permission is granted and no discovery
         * is already running. Counts and foundAddresses are reset right before startDiscovery, so
         * tapCount can drop back to 1 and let the bot speak again when no app device turns up.
         */
        @Override
        public void run() {
            while (true)
        {
            try {

                if (!isPaused() && canRequestDiscoverable(Social.this) && !getBluetoothAdapter(Social.this).isDiscovering()){
                    setNearCount(0);
                    setTapCount(1);
                    setFoundAddresses(new ArrayList<String>());
                    getBluetoothAdapter(Social.this).startDiscovery();
                }
                // The loop checks every 5 s, and every 10 s while paused. An interruption ends it;
                // any other exception is swallowed and the loop continues.
                Thread.sleep(5000);
                if(isPaused())
                    Thread.sleep(5000);
            }catch(InterruptedException err){
                // Interrupting the thread, as startBluetoothSession and exitApp do, ends the loop
                // here.
                return;
            }catch(Exception err){
            }
        }
        }
    }

    /**
     * Posts a bot reply to the feed when the robot is on, a reply is pending, no other app device
     * was counted, and the channel is not private. It stops only when stopBot is set; an interrupt
     * alone just cuts a sleep short.
     */
    public class BotThread extends Thread{
        public int intervaloMilis;
        public boolean stopBot = false;
        public BotThread(int intervalo) {
            intervaloMilis = intervalo;
            logMessage(Social.this,"Creo fil bot");
        }

        @Override
        public void run() {
            // run clears stopBot when it starts, so the flag can only stop a thread that is
            // already running.
            stopBot = false;
            try {
                // Waits one interval before the first check. An interrupt here is swallowed, and
                // the loop then returns at the stopBot check.
                Thread.sleep(intervaloMilis);
            }catch(Exception err){
            }

            while (true){

                try {
                    // An interrupt during the sleep below lands in the generic catch, and the loop
                    // comes back here and exits if stopBot was set.
                    if(stopBot)
                        return;
                    Thread.sleep(intervaloMilis);
                    // The bot only talks when no other Social device is around
                    if (isRobotOn(Social.this) && getCanBotReply() && getTapCount()==1 && !stopBot && !"P".equals(getChannel(Social.this))) {

                        if(getMyMessage()==null)
                            setMyMessage("");

                        // The reply is computed on this background thread. Adding it to the feed
                        // goes through runOnUiThread, because addMessage redraws views.
                        String texto = new BotResponder().respuesta(getMyMessage());

                        logMessage(Social.this,"Bot:"+texto);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                postMessage(Social.this,texto, "BOT");
                            }
                        });
                        // Cleared so the same message gets no second reply. The send button sets
                        // it again.
                        setCanBotReply(false);
                    }
                } catch (Exception err) {
                }
            }
        }


    }

    /**
     * Holds the full broadcast name, prefix, channel and key included, plus either a device MAC
     * address or the "ME" or "BOT" markers used by refreshFeed for the icon.
     */
    public static class DeviceEntry {
        public String name;
        public String address;

        public DeviceEntry(BluetoothDevice bluetoothDevice) {
            name=bluetoothDevice.getName();
            address=bluetoothDevice.getAddress();
        }
        public DeviceEntry(String name,String address){
            this.name=name;
            this.address=address;
        }
    }

    /**
     * Picks a reply from keyword lists checked in a fixed order inside respuesta, where the first
     * list with a match wins. Matching is a substring test on lowercased text, so short keywords
     * match inside longer words: "maps" contains "ps" and gets the game reply.
     */
    public class BotResponder {

        public String [] greetingText = {"hola","hello","salut"};
        public String [] goodbyeText = {"adeu","a10","adios","hasta luego","see you later","goodbye","bye","adieu","au revoire", "bye"};
        public String [] weatherText = {"tiempo","weather","temp","hoy","today", "avui","rain","sun","pluja","lluvia","sol","nuve","boira","cloud","temps","pluie","soleil","nuage","time","weather","temp","today", "rain", "sun", "cloud",};
        /**
         * Any of these characters sends the text to Calculator, including a lone hyphen in
         * ordinary words.
         */
        public String [] operatorsText = {"+","-","*","/","\\","="};
        public String [] godText = {"god","dios","jehova", "déu", "deux"};
        public String [] yesNoText = {"sí", "si", "yes", "no", "non", "oui", "ok", "ko"};
        public String [] carText = {"seat", "ferrari", "renault", "ford", "mercedes", "bmw", "citroen", "nissan", "hyunday", "fiat", "masserati", "chevrolet", "lancia", "mazda", "dacia", "porsche", "audi"};
        public String [] loveText = {"amor","love","amour","amig","amic","amig","friend","ami","quiero","estimo","aime","paz", "pau", "pax", "brother", "germ", "herman"};
        public String [] animalsText = {"gos","gat","hamster","dog","cat","perro","gato","caballo","cavall","horse","chien"};
        public String [] identityText = {"qui","ets","quien","eres","who","robot"};
        public String [] foodText = {"gana","mejar","esmorzar","dinar","sopar","aliment","mealt","breakfast","lunch","dinner","food","comida","dessajuno","almuerzo","cena","déjeuner","diner","nourriture"};
        public String [] moodText = {"avorrit","cansat","trist","solitari","enfadat","aburrido","cansado","triste","solo","enfadado", "bored", "tired", "sad", "alone", "angry", "ennuyé", "fatigué", "triste", "seul", "en colère"};
        public String [] regionText = {"catalunya","cataluña","catalonia","catalonie"};
        public String [] langText = {"català","catala","castellà","francès","anglès","catalán","castellano","inglés","francés","catalan","spanish","english","french","catalan","espagnol","française","anglais","idioma","llengüa","lenguaje","langue","langage"};
        public String [] hourText = {"ahora","ara","now","hora","minut","reloj","heure","horloge","watch","second","seg","montre","o'clock", "dia","date","data"};
        public String [] jokeText = {"chiste","acudit","joke","humor","gracio","gracia","blague","humour","drôl"};
        public String [] gameText = {"ps","xbox","wii","n3ds","nds","nintendo","sony","microsoft","dream","pc","steam"};
        public String [] randomText = {"nombre","numero","número","number","many","edat","edad","age","suerte","sort","chance","random","casino"};
        public String [] sensitiveText = {"guerra","war","terror","geno","porn","drog","drug","dead","muert","mort","gay"};
        /**
         * "?" is enough to match, so a text like "hola?" gets a question reply: questions are
         * checked before greetings.
         */
        public String [] questionText = {"?","¿","pregunta","question","ask"};
        public String [] genderText = {"home","dona","sex","mascle","femella","macho","hembra","genero","gender","gènere","male","female","homme","femme",};


        /**
         * Returns true at the first keyword found as a substring. An empty list gives false.
         */
        public final boolean contains(String texto, String[] lista){
            boolean encontrado = false;
            for (String keyword : lista) {
                if (texto.contains(keyword)) {
                    encontrado = true;
                    break;
                }
            }
            return encontrado;
        }

        /**
         * Lowercases the text, counts the call, and then returns the reply of the first branch
         * that matches. The first call of the process always gives BOT_1 whatever the text,
         * because the count is then 1. Fixed reply lists are chosen by numero.
         */
        public final String respuesta(String texto){
            String res;
            texto = texto.toLowerCase();

            incrementMessageCount();

            // Two digits of the current time serve as a cheap random number
            String time = System.currentTimeMillis() + "";
            // Takes the 4th and 5th digits from the end of the millisecond clock. A time ending in
            // ...45678 gives "45", so numero is 45, always within 0 to 99.
            String numString = time.substring(time.length()-5,time.length()-3);
            int numero = Integer.parseInt(numString);

            logMessage(Social.this,"Random "+numero);

            if (1 == getMessageCount()) {
                return getString(R.string.BOT_1);
            }

            // Later, lower thresholds override earlier ones: numero 35 passes <80, <60 and <40 but
            // not <20, giving BOT_4, while 85 keeps BOT_63.
            if (contains(texto,jokeText)) {
                res = getString(R.string.BOT_63);
                if(numero<80)
                    res = getString(R.string.BOT_2);
                if(numero<60)
                    res = getString(R.string.BOT_3);
                if(numero<40)
                    res = getString(R.string.BOT_4);
                if(numero<20)
                    res = getString(R.string.BOT_5);
                return res;
            }

            if(contains(texto,regionText)) {
                return getString(R.string.BOT_65);
            }

            // Three bands of about a third each: 70 keeps BOT_66, 50 gives BOT_67, 10 gives
            // BOT_68.
            if(contains(texto,langText)) {
                res = getString(R.string.BOT_66);
                if(numero<66)
                    res = getString(R.string.BOT_67);
                if(numero<33)
                    res = getString(R.string.BOT_68);
                return res;
            }

            if(contains(texto,gameText)) {
                return getString(R.string.BOT_6);
            }

            // The random number itself is part of the reply, e.g. BOT_7 followed by " 45".
            if(contains(texto,randomText)) {
                return getString(R.string.BOT_7) + " " + numero;
            }

            if(contains(texto,sensitiveText)) {
                return getString(R.string.BOT_8);
            }

            if(contains(texto,operatorsText)) {
                // An empty result from Calculator falls back to BOT_99. Any other result is shown
                // after BOT_9.
                res = new Calculator().evaluate(texto);
                if ("".equals(res))
                    return getString(R.string.BOT_99);
                return getString(R.string.BOT_9) + " " + res;
            }

            // Ten bands of ten: 95 keeps BOT_99, 45 gives BOT_15, 5 gives BOT_19.
            if(contains(texto,weatherText)) {
                res = getString(R.string.BOT_99);
                if(numero<90)
                    res = getString(R.string.BOT_11);
                if(numero<80)
                    res = getString(R.string.BOT_12);
                if(numero<70)
                    res = getString(R.string.BOT_13);
                if(numero<60)
                    res = getString(R.string.BOT_14);
                if(numero<50)
                    res = getString(R.string.BOT_15);
                if(numero<40)
                    res = getString(R.string.BOT_16);
                if(numero<30)
                    res = getString(R.string.BOT_17);
                if(numero<20)
                    res = getString(R.string.BOT_18);
                if(numero<10)
                    res = getString(R.string.BOT_19);
                return res;
            }

            if(contains(texto,godText)) {
                return getString(R.string.BOT_20);
            }

            if(contains(texto,yesNoText)) {
                return getString(R.string.BOT_21);
            }

            if(contains(texto,carText)) {
                return getString(R.string.BOT_22);
            }

            // Same ten-band ladder as weather: 72 gives BOT_25 and 91 keeps BOT_23.
            if(contains(texto,loveText)) {
                res = getString(R.string.BOT_23);
                if(numero<90)
                    res = getString(R.string.BOT_24);
                if(numero<80)
                    res = getString(R.string.BOT_25);
                if(numero<70)
                    res = getString(R.string.BOT_26);
                if(numero<60)
                    res = getString(R.string.BOT_27);
                if(numero<50)
                    res = getString(R.string.BOT_28);
                if(numero<40)
                    res = getString(R.string.BOT_29);
                if(numero<30)
                    res = getString(R.string.BOT_30);
                if(numero<20)
                    res = getString(R.string.BOT_31);
                if(numero<10)
                    res = getString(R.string.BOT_32);
                return res;
            }

            if(contains(texto,animalsText)) {
                res = getString(R.string.BOT_33);
                if(numero<90)
                    res = getString(R.string.BOT_34);
                if(numero<80)
                    res = getString(R.string.BOT_35);
                if(numero<70)
                    res = getString(R.string.BOT_36);
                if(numero<60)
                    res = getString(R.string.BOT_37);
                if(numero<50)
                    res = getString(R.string.BOT_38);
                if(numero<40)
                    res = getString(R.string.BOT_39);
                if(numero<30)
                    res = getString(R.string.BOT_40);
                if(numero<20)
                    res = getString(R.string.BOT_41);
                if(numero<10)
                    res = getString(R.string.BOT_42);
                return res;
            }

            // Five bands of twenty: 65 gives BOT_43 and 90 keeps BOT_62.
            if(contains(texto,identityText)) {
                res = getString(R.string.BOT_62);
                if(numero<80)
                    res = getString(R.string.BOT_43);
                if(numero<60)
                    res = getString(R.string.BOT_44);
                if(numero<40)
                    res = getString(R.string.BOT_45);
                if(numero<20)
                    res = getString(R.string.BOT_46);
                return res;
            }

            if(contains(texto,foodText)) {
                res = getString(R.string.BOT_61);
                if(numero<80)
                    res = getString(R.string.BOT_47);
                if(numero<60)
                    res = getString(R.string.BOT_48);
                if(numero<40)
                    res = getString(R.string.BOT_49);
                if(numero<20)
                    res = getString(R.string.BOT_50);
                return res;
            }

            if(contains(texto,moodText)) {
                res = getString(R.string.BOT_59);
                if(numero<80)
                    res = getString(R.string.BOT_55);
                if(numero<60)
                    res = getString(R.string.BOT_56);
                if(numero<40)
                    res = getString(R.string.BOT_57);
                if(numero<20)
                    res = getString(R.string.BOT_58);
                return res;
            }

            if(contains(texto,genderText)) {
                return getString(R.string.BOT_69);
            }

            // Answers with the current date and time in the default Date text form.
            if(contains(texto,hourText)) {
                return new Date(System.currentTimeMillis()).toString();
            }

            if(contains(texto,questionText)) {
                res = getString(R.string.BOT_99);
                if(numero<90)
                    res = getString(R.string.BOT_90);
                if(numero<80)
                    res = getString(R.string.BOT_91);
                if(numero<70)
                    res = getString(R.string.BOT_92);
                if(numero<60)
                    res = getString(R.string.BOT_93);
                if(numero<50)
                    res = getString(R.string.BOT_94);
                if(numero<40)
                    res = getString(R.string.BOT_95);
                if(numero<30)
                    res = getString(R.string.BOT_96);
                if(numero<20)
                    res = getString(R.string.BOT_97);
                if(numero<10)
                    res = getString(R.string.BOT_98);
                return res;
            }

            if(contains(texto,greetingText)) {
                res = getString(R.string.BOT_60);
                if(numero<80)
                    res = getString(R.string.BOT_51);
                if(numero<60)
                    res = getString(R.string.BOT_52);
                if(numero<40)
                    res = getString(R.string.BOT_53);
                if(numero<20)
                    res = getString(R.string.BOT_54);
                return res;
            }

            if(contains(texto,goodbyeText)) {
                return getString(R.string.BOT_10);
            }

            // Only ASCII a, e, i, o and u count as vowels. "hmm" or "123" gives BOT_64, and so
            // does the empty message the bot may receive when myMessage is "".
            if(!texto.contains("a") && !texto.contains("e") &&!texto.contains("i") &&!texto.contains("o") &&!texto.contains("u")){
                return getString(R.string.BOT_64);
            }

            // Only the values 1 to 98 have a case. For 0 and 99 the switch falls through to BOT_99
            // below.
            switch(numero){
                case  1:
                    return getString(R.string.BOT_1);
                case  2:
                    return getString(R.string.BOT_2);
                case  3:
                    return getString(R.string.BOT_3);
                case  4:
                    return getString(R.string.BOT_4);
                case  5:
                    return getString(R.string.BOT_5);
                case  6:
                    return getString(R.string.BOT_6);
                case  7:
                    return getString(R.string.BOT_7);
                case  8:
                    return getString(R.string.BOT_8);
                case  9:
                    return getString(R.string.BOT_9);
                case 10:
                    return getString(R.string.BOT_10);
                case 11:
                    return getString(R.string.BOT_11);
                case 12:
                    return getString(R.string.BOT_12);
                case 13:
                    return getString(R.string.BOT_13);
                case 14:
                    return getString(R.string.BOT_14);
                case 15:
                    return getString(R.string.BOT_15);
                case 16:
                    return getString(R.string.BOT_16);
                case 17:
                    return getString(R.string.BOT_17);
                case 18:
                    return getString(R.string.BOT_18);
                case 19:
                    return getString(R.string.BOT_19);
                case 20:
                    return getString(R.string.BOT_20);
                case 21:
                    return getString(R.string.BOT_21);
                case 22:
                    return getString(R.string.BOT_22);
                case 23:
                    return getString(R.string.BOT_23);
                case 24:
                    return getString(R.string.BOT_24);
                case 25:
                    return getString(R.string.BOT_25);
                case 26:
                    return getString(R.string.BOT_26);
                case 27:
                    return getString(R.string.BOT_27);
                case 28:
                    return getString(R.string.BOT_28);
                case 29:
                    return getString(R.string.BOT_29);
                case 30:
                    return getString(R.string.BOT_30);
                case 31:
                    return getString(R.string.BOT_31);
                case 32:
                    return getString(R.string.BOT_32);
                case 33:
                    return getString(R.string.BOT_33);
                case 34:
                    return getString(R.string.BOT_34);
                case 35:
                    return getString(R.string.BOT_35);
                case 36:
                    return getString(R.string.BOT_36);
                case 37:
                    return getString(R.string.BOT_37);
                case 38:
                    return getString(R.string.BOT_38);
                case 39:
                    return getString(R.string.BOT_39);
                case 40:
                    return getString(R.string.BOT_40);
                case 41:
                    return getString(R.string.BOT_41);
                case 42:
                    return getString(R.string.BOT_42);
                case 43:
                    return getString(R.string.BOT_43);
                case 44:
                    return getString(R.string.BOT_44);
                case 45:
                    return getString(R.string.BOT_45);
                case 46:
                    return getString(R.string.BOT_46);
                case 47:
                    return getString(R.string.BOT_47);
                case 48:
                    return getString(R.string.BOT_48);
                case 49:
                    return getString(R.string.BOT_49);
                case 50:
                    return getString(R.string.BOT_50);
                case 51:
                    return getString(R.string.BOT_51);
                case 52:
                    return getString(R.string.BOT_52);
                case 53:
                    return getString(R.string.BOT_53);
                case 54:
                    return getString(R.string.BOT_54);
                case 55:
                    return getString(R.string.BOT_55);
                case 56:
                    return getString(R.string.BOT_56);
                case 57:
                    return getString(R.string.BOT_57);
                case 58:
                    return getString(R.string.BOT_58);
                case 59:
                    return getString(R.string.BOT_59);
                case 60:
                    return getString(R.string.BOT_60);
                case 61:
                    return getString(R.string.BOT_61);
                case 62:
                    return getString(R.string.BOT_62);
                case 63:
                    return getString(R.string.BOT_63);
                case 64:
                    return getString(R.string.BOT_64);
                case 65:
                    return getString(R.string.BOT_65);
                case 66:
                    return getString(R.string.BOT_66);
                case 67:
                    return getString(R.string.BOT_67);
                case 68:
                    return getString(R.string.BOT_68);
                case 69:
                    return getString(R.string.BOT_69);
                case 70:
                    return getString(R.string.BOT_70);
                case 71:
                    return getString(R.string.BOT_71);
                case 72:
                    return getString(R.string.BOT_72);
                case 73:
                    return getString(R.string.BOT_73);
                case 74:
                    return getString(R.string.BOT_74);
                case 75:
                    return getString(R.string.BOT_75);
                case 76:
                    return getString(R.string.BOT_76);
                case 77:
                    return getString(R.string.BOT_77);
                case 78:
                    return getString(R.string.BOT_78);
                case 79:
                    return getString(R.string.BOT_79);
                case 80:
                    return getString(R.string.BOT_80);
                case 81:
                    return getString(R.string.BOT_81);
                case 82:
                    return getString(R.string.BOT_82);
                case 83:
                    return getString(R.string.BOT_83);
                case 84:
                    return getString(R.string.BOT_84);
                case 85:
                    return getString(R.string.BOT_85);
                case 86:
                    return getString(R.string.BOT_86);
                case 87:
                    return getString(R.string.BOT_87);
                case 88:
                    return getString(R.string.BOT_88);
                case 89:
                    return getString(R.string.BOT_89);
                case 90:
                    return getString(R.string.BOT_90);
                case 91:
                    return getString(R.string.BOT_91);
                case 92:
                    return getString(R.string.BOT_92);
                case 93:
                    return getString(R.string.BOT_93);
                case 94:
                    return getString(R.string.BOT_94);
                case 95:
                    return getString(R.string.BOT_95);
                case 96:
                    return getString(R.string.BOT_96);
                case 97:
                    return getString(R.string.BOT_97);
                case 98:
                    return getString(R.string.BOT_98);
            }
            return getString(R.string.BOT_99);
        }

    }
}

package com.cyleto.software.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, with Robolectric as the phone: Bluetooth on and named,
 * location granted. Then prints what the screen shows. Run it with: mvn -q test -Dtest=StartSocial
 */
@RunWith(RobolectricTestRunner.class)
public class StartSocial {

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        // Location is granted before setup(), which runs Social's start and its permission check.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be on before setup(), or Social asks to turn it on instead of starting
        // discovery.
        shadowOf(adapter).setEnabled(true);
        adapter.setName("My phone");

        // setup() runs create, start and resume, so the screen printed is the one the launcher
        // would show.
        Social social = Robolectric.buildActivity(Social.class).setup().get();

        System.out.println("info:    " + ((TextView) social.findViewById(R.id.info)).getText());
        System.out.println("channel: " + ((Spinner) social.findViewById(R.id.canal)).getSelectedItem());
        System.out.println("feed:    " + ((TextView) social.findViewById(R.id.social)).getText());
    }
}

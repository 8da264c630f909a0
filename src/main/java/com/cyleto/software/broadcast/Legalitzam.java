package com.cyleto.software.broadcast;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The consent screen: asks whether the ads may be personalized. Accept answers RESULT_OK, refuse (or
 * Back) RESULT_CANCELED, to Social's request code 13.
 */
public class Legalitzam extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legalitzam);

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                // Without finish() the screen stays open and the result never reaches Social.
                finish();
            }
        });

        // Refusing sets the same code Back gives by default, so Social can't tell them apart.
        findViewById(R.id.refuse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

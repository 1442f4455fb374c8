package com.miverel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's sign-in library (not available here): a screen that takes an
 * identifier and returns RESULT_OK with "id" (typed), "server" (as given) and "licence" (empty).
 * Back returns RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText identifier = new EditText(this);
        identifier.setHint("Identifier");
        Button ok = new Button(this);
        ok.setText("Sign in");
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra("id", identifier.getText().toString())
                    .putExtra("server", getIntent().getStringExtra("server"))
                    .putExtra("licence", ""));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(identifier);
        layout.addView(ok);
        setContentView(layout);
    }
}

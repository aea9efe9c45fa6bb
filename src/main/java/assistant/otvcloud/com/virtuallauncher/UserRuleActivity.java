/*
 * Shows the policy page in a WebView and records the user's answer. Agreeing stores "hasagree" = 1
 * in "wnuserrule", so both launch gates skip this screen afterwards, then continues according to
 * the "intent" extra. Disagreeing closes without saving, so the screen appears again on the next
 * launch.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class UserRuleActivity extends AppCompatActivity {
    private TextView agreeView;
    private TextView disagreeView;
    private WebView webView;

    private String intentSource = "";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);

        // Holds the caller's tag: "permissionactivity" leads to GuideActivity, and any other value
        // leads to MainOneKeyActivity.
        intentSource = getIntent().getStringExtra("intent");

        agreeView = findViewById(R.id.tvAgree);
        disagreeView = findViewById(R.id.tvUnAgree);
        webView = findViewById(R.id.web);
        webView.loadUrl(getString(R.string.policy_url));
        webView.requestFocus();

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("wnuserrule", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("hasagree", 1);
                // commit writes synchronously, so the flag is already stored when the next gate's
                // onCreate reads it.
                editor.commit();

                Intent mainIntent = null;
                if (intentSource.equals("permissionactivity")) {
                    mainIntent = new Intent(UserRuleActivity.this, GuideActivity.class);
                } else {
                    mainIntent = new Intent(UserRuleActivity.this, MainOneKeyActivity.class);
                }
                startActivity(mainIntent);
                finish();
            }
        });
        // No preference is written here, so the user stays unagreed and the launch gates will
        // route back to this screen.
        disagreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}

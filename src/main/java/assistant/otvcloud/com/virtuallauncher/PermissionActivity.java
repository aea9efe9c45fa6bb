/*
 * Performs the same consent-and-permission gate as MainActivity, but its paths lead to
 * GuideActivity rather than MainOneKeyActivity. Consent is read from "hasagree" in the
 * "wnuserrule" preferences. When it is 0, UserRuleActivity opens with extra "intent" set to
 * "permissionactivity", the value that makes that screen continue to GuideActivity after
 * agreement. From API 23 the missing storage permissions are requested under code 1001 and routing
 * waits for the answer. Earlier versions route straight from onCreate.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {

    private static String[] permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Loaded from preferences in onCreate. Any value other than 0 counts as agreed.
     */
    private int agreeState = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("wnuserrule", MODE_PRIVATE);
        agreeState = sharedPreferences.getInt("hasagree", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsOrProceed();
        } else {
            if (agreeState == 0) {
                Intent mainIntent = new Intent(PermissionActivity.this, UserRuleActivity.class);
                mainIntent.putExtra("intent","permissionactivity");
                startActivity(mainIntent);
            } else {
                Intent mainIntent = new Intent(PermissionActivity.this, GuideActivity.class);
                startActivity(mainIntent);
            }
            Log.i("permissionactivity", "onCreate: ");
            finish();
        }
    }

    @TargetApi(23)
    private void requestPermissionsOrProceed() {
        List<String> permissionList = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (permissionList.size() > 0) {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1001);
        } else {
            if (agreeState == 0){ 
                Intent mainIntent = new Intent(PermissionActivity.this, UserRuleActivity.class);
                mainIntent.putExtra("intent","permissionactivity");
                startActivity(mainIntent);
            } else {
                Intent mainIntent = new Intent(PermissionActivity.this, GuideActivity.class);
                startActivity(mainIntent);
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // An empty result array means no answer came back, so it shows a retry toast. Any
            // denial closes the screen without a toast or routing.
            if (grantResults.length > 0) {
                boolean grantAll = true;
                for (int i=0; i<grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        grantAll = false;
                    }
                }

                if (grantAll) {
                    if (agreeState == 0){
                        Intent mainIntent = new Intent(PermissionActivity.this, UserRuleActivity.class);
                        mainIntent.putExtra("intent","permissionactivity");
                        startActivity(mainIntent);
                    } else {
                        Intent mainIntent = new Intent(PermissionActivity.this, GuideActivity.class);
                        startActivity(mainIntent);
                    }
                    finish();
                } else {
                    finish();
                }
            } else {
                Toast.makeText(this, "权限获取失败，请重新进入", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}

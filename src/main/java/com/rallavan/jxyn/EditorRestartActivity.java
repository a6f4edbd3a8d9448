package com.rallavan.jxyn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Gravity;
import android.widget.Toast;

import java.util.NoSuchElementException;

public final class EditorRestartActivity extends Activity {
    public static final int RESTART = 1;
    public static final String PROCESS = "process";
    private IBinder process;
    private IBinder.DeathRecipient death;
    private boolean started;
    private String pendingEdit = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        var ui = new Ui(this);
        var text = ui.text("正在重开应用…", 15, ui.text, false);
        text.setGravity(Gravity.CENTER);
        setContentView(text);
        ui.window(this, text);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs again after every pause, so this flag limits the restart to once per
        // activity instance.
        if (started) return;
        started = true;
        var intent = getIntent().getExtras();
        if (intent == null) {
            finish();
            return;
        }
        var packageName = intent.getString("package", "");
        var token = intent.getString("token", "");
        var rules = ((JieYinApp) getApplication()).store();
        var target = getPackageManager().getLaunchIntentForPackage(packageName);
        process = intent.getBinder(PROCESS);
        // Give up if the package has no launch intent, no process binder was passed, or the token
        // no longer validates.
        if (target == null || process == null
                || !rules.validSession(packageName, token)) {
            fail();
            return;
        }
        try {
            if (intent.getBoolean("edit")) {
                // The session id is kept so that onDestroy can cancel it if the relaunch never
                // happens.
                pendingEdit = rules.beginSession(packageName);
            } else {
                rules.sync();
                if (!rules.syncError().isEmpty()) {
                    fail();
                    return;
                }
            }
            // Relaunch the target app once its process has died.
            death = () -> runOnUiThread(() -> {
                // Death may be reported after the 4 s timeout has already finished this activity,
                // and then nothing is relaunched.
                if (isFinishing() || isDestroyed()) return;
                try {
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(target);
                    // Cleared first so onDestroy does not cancel a session that has been handed to
                    // the relaunched app.
                    pendingEdit = "";
                    rules.finishSession(packageName, token);
                    finish();
                } catch (RuntimeException ignored) {
                    fail();
                }
            });
            // Link before sending RESTART, so a process that exits right after the call still
            // triggers the relaunch.
            process.linkToDeath(death, 0);
            var request = Parcel.obtain();
            try {
                // A oneway call returns without waiting for the target to exit; only the death
                // notice confirms that it did.
                if (!process.transact(RESTART, request, null, IBinder.FLAG_ONEWAY)) {
                    fail();
                    return;
                }
            } finally {
                request.recycle();
            }
            // If the process has not died within 4000 ms, report failure and finish.
            getWindow().getDecorView().postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) fail();
            }, 4000L);
        } catch (RemoteException | RuntimeException ignored) {
            fail();
        }
    }

    private void fail() {
        Toast.makeText(this, "未能重新打开应用，请手动重开", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!pendingEdit.isEmpty()) {
            ((JieYinApp) getApplication()).store().cancelPendingSession(
                    getIntent().getStringExtra("package"), pendingEdit);
        }
        // unlinkToDeath throws NoSuchElementException when the recipient was never linked, for
        // example if linkToDeath itself threw.
        if (process != null && death != null && process.isBinderAlive()) {
            try {
                process.unlinkToDeath(death, 0);
            } catch (NoSuchElementException ignored) {
            }
        }
        super.onDestroy();
    }
}

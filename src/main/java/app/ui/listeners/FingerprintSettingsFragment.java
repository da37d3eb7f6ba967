/*
 * Settings screen holding the fingerprint-login switch. onCreate opens the preference store and
 * sets up a BiometricHelper with this fragment as its callback. The fragment lifecycle runs
 * onCreate before onCreateView, which reads securePrefs to show the stored FpSetUp flag. The
 * callbacks keep state for FingerprintEnableClickListener: onFingerprintAvailable and
 * onPromptDismissed set or clear biometricReady, and onFingerprintEnrolled writes FpSetUp and the
 * user's counter.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.biometric.BiometricCallback;
import app.biometric.BiometricFailureRunnable;
import app.biometric.BiometricHelper;
import app.ui.common.ShowMessageRunnable;

import com.weldavik.BenefitsCompass.R;

public class FingerprintSettingsFragment extends Fragment implements BiometricCallback {

    public SwitchCompat fingerprintSwitch;
    public SharedPreferences securePrefs;
    public BiometricHelper biometricHelper;
    /**
     * Read by FingerprintEnableClickListener; only the availability and dismiss callbacks change
     * it.
     */
    public boolean biometricReady;
    /**
     * Replaced from the userID argument in onCreateView; it forms the fpCounter_ key.
     */
    public String userId = "";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Context context = requireContext();
        SharedPreferences secPre = null; // 安全共享偏好
        // If the encrypted prefs cannot be created, the exception is printed and securePrefs falls
        // back to the app's own private preferences.
        try {
            MasterKey.Builder keyBuilder = new MasterKey.Builder(context, "_androidx_security_master_key_");
            keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = keyBuilder.build();
            String fileName = "secret_shared_prefs";
            // Key names use deterministic AES256_SIV, so the same name always maps to the same
            // stored entry and lookups work; values use AES256_GCM.
            secPre = EncryptedSharedPreferences.create(context.getApplicationContext(),
                    fileName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            e.printStackTrace();
            secPre = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        }
        securePrefs = secPre;

        biometricHelper = new BiometricHelper(this);
        biometricHelper.setup(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        fingerprintSwitch = (SwitchCompat) v.findViewById(R.id.switch1);
        Context context = requireContext();

        // Shows unchecked when the flag has never been stored.
        boolean fingerprintSetup = securePrefs.getBoolean("FpSetUp", false);
        fingerprintSwitch.setChecked(fingerprintSetup);

        Bundle arguments = getArguments();
        // Without arguments userId keeps its initial value and the switch gets no click listener,
        // so toggling it saves nothing.
        if (arguments != null) {
            String argumentUserId = arguments.getString("userID", "");
            userId = argumentUserId;
            CompoundButton button = fingerprintSwitch;
            if (button != null) {
                button.setOnClickListener(new FingerprintEnableClickListener(this, context));
            }
        }
        return v;
    }

    @Override
    public void onFingerprintFailed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The runnable goes to the UI thread only while the fragment is attached; showMessage
            // below does its own activity check.
            activity.runOnUiThread(new BiometricFailureRunnable(this, 2));
        }
        showMessage(getString(R.string.biometric_auth_fail));
    }

    @Override
    public void onPromptDismissed() {
        // Later switch clicks then show the setup error until onFingerprintAvailable sets
        // readiness again.
        biometricReady = false;
    }

    @Override
    public void onFingerprintEnrolled() {
        String message = getString(R.string.biometric_auth_success);
        showMessage(message);

        // Writes the same keys as the disable listener, with FpSetUp now true; the counter is set
        // to 1 in both cases.
        SharedPreferences.Editor securePrefsEdit = securePrefs.edit();
        securePrefsEdit.putBoolean("FpSetUp", true);
        securePrefsEdit.putInt("fpCounter_" + this.userId, 1).apply();
        securePrefsEdit.apply();
    }

    /**
     * Runs the message on the UI thread so it can be called from any thread. Nothing is shown when
     * getActivity() returns null.
     */
    public void showMessage(String message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            getActivity().runOnUiThread(new ShowMessageRunnable(activity, message, Toast.LENGTH_LONG));
        }
    }

    @Override
    public void onFingerprintAvailable() {
        biometricReady = true;
    }
}

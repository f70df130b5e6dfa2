package com.fendario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;

/**
 * Sets up the device the way the system would for the tests: shared storage, granted
 * permissions and NFC tags.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Mounts a fresh shared storage folder and returns it.
     */
    public static File sdcard() {
        File dir = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return dir;
    }

    /**
     * Grants runtime permissions to the app.
     */
    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * An NDEF tag holding message, connected as the NFC service leaves it (Robolectric's connect()
     * only sets a flag; the service would select the technology).
     */
    public static Tag ndefTag(NdefMessage message) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 256);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(TestHost.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getName().equals("ndefRead") ? message
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 1L, service);
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}

/*
 * Checks and requests the runtime permissions the app uses: Bluetooth with location, storage,
 * notifications, media, and exemption from battery optimization. Requests run through headless
 * fragments added to the caller's FragmentActivity. A fragment's onResume fires again when a
 * permission dialog or settings screen closes, so the result can be re-checked there. PFragment
 * asks for Bluetooth first and then storage, one request per resume, and reports both outcomes
 * once through Callback before removing itself. The static check methods only read the current
 * grant state and never prompt.
 */
package com.fendario.demo.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendario.demo.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 权限申请类
 **/
public class AppPermission {
    /**
     * Bluetooth only; the callback's storage flag is always false because the storage check never
     * runs.
     */
    public static void bt(FragmentActivity activity, Callback callback) {
        PFragment.start(activity, true, false, callback);
    }

    /**
     * Storage only; the callback's Bluetooth flag is always false.
     */
    public static void storage(FragmentActivity activity, Callback callback) {
        PFragment.start(activity, false, true, callback);
    }

    /**
     * Static, so it lasts for the whole process and is never reset.
     */
    private static boolean askOne = false;

    /**
     * Only the first call in a process requests anything; later calls return at once and never
     * invoke their callback.
     */
    public static void allAskOne(FragmentActivity activity, Callback callback) {
        if (askOne) return;
        askOne = true;
        all(activity, callback);
    }

    public static void all(FragmentActivity activity, Callback callback) {
        PFragment.start(activity, true, true, callback);
    }

    /**
     * On Android S and later, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be held, and coarse
     * location is required on every version; the list is built only to test whether anything is
     * missing.
     */
    public static boolean checkBt(Context context) {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                needed.add(Manifest.permission.BLUETOOTH_CONNECT);
                needed.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return needed.isEmpty();
    }

    public static boolean checkStorage(Context context) {
        boolean storage;
        // From Android R, storage means all-files access; earlier it means WRITE_EXTERNAL_STORAGE
        // is not denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storage = Environment.isExternalStorageManager();
        } else {
            storage = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
        }
        return storage;
    }

    public static boolean checkNotify(Context context) {
        // Below Android 13 notifications need no runtime grant, so the result is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAll(Context context) {
        // Notification, media and battery state are not part of this result.
        return checkBt(context) && checkStorage(context);
    }

    /**
     * Returns true only when every permission media() asks for is granted: images, video and audio
     * on Android 13 and later, READ_EXTERNAL_STORAGE alone on earlier versions.
     */
    public static boolean checkMedia(Context context) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        } else {
            //        需要至少存储权限
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Adds a NotifyFragment, which asks for notification permission on its first resume if that
     * permission is missing.
     */
    public static void notify(FragmentActivity activity) {
        NotifyFragment nf = new NotifyFragment();
        activity.getSupportFragmentManager().beginTransaction().add(nf, "notifyfragment").commit();
    }

    /**
     * Opens the battery optimization settings screen, and if launching with this package's URI
     * throws, retries without data. Returns false only when both launches fail, and true below API
     * 23 without opening anything. The result only says that a screen was launched; checkBattery
     * tells whether the exemption is held.
     */
    public static boolean battery(Context context) {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.printErr(e, "Battery", "Ignoring Battery Optimizations\n");
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    context.startActivity(intent);
                } catch (Exception e1) {
                    Logger.printErr(e1, "Battery", "Ignoring Battery Optimizations\n");
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Below API 23 there is no battery optimization, so the app counts as exempt.
     */
    public static boolean checkBattery(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            if (hasIgnored) {
                Logger.i("Battery", "Ignoring Battery Optimizations");
                return true;
            }
            return false;
        }
        return true;
    }

    public static class NotifyFragment extends Fragment {
        /**
         * Limits the request to once per fragment, since onResume runs again after the permission
         * dialog closes. It is kept across a rotation, so the recreated fragment does not ask again.
         */
        private boolean flagNotify = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                flagNotify = savedInstanceState.getBoolean("flagNotify");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("flagNotify", flagNotify);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!flagNotify) {
                if (!checkNotify(requireActivity())) {
                    flagNotify = true;
                    notify(requireActivity());
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        /**
         * The request goes through the Activity, so its result is delivered there rather than to
         * this fragment.
         */
        private void notify(Activity context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }


    public static class PFragment extends Fragment {
        /**
         * Each flag is 0 before asking, -1 once a request has been made and has not yet been seen
         * granted, and 1 once the check passes. A flag left at 0 because its permission was not
         * wanted is reported as false. finish stops all work on later resumes.
         */
        private int flagBt = 0, flagStorage = 0;
        private Callback callback;
        private boolean needBtPermit = true, needStoragePermit = true, finish = false;

        public static void start(FragmentActivity context, boolean needBtPermit, boolean needStoragePermit, Callback callback) {
            PFragment pf = new PFragment();
            pf.callback = callback;
            pf.needStoragePermit = needStoragePermit;
            pf.needBtPermit = needBtPermit;
            // Added without a container, the fragment serves only to receive lifecycle callbacks,
            // and its onResume drives the whole flow.
            context.getSupportFragmentManager().beginTransaction().add(pf, "pfragment").commit();
        }

        /**
         * A fragment recreated after a rotation gets its wishes and flags back, so it goes on
         * where it was instead of asking for everything again. The callback belonged to the old
         * activity and is not restored.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                flagBt = savedInstanceState.getInt("flagBt");
                flagStorage = savedInstanceState.getInt("flagStorage");
                needBtPermit = savedInstanceState.getBoolean("needBtPermit");
                needStoragePermit = savedInstanceState.getBoolean("needStoragePermit");
                finish = savedInstanceState.getBoolean("finish");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("flagBt", flagBt);
            outState.putInt("flagStorage", flagStorage);
            outState.putBoolean("needBtPermit", needBtPermit);
            outState.putBoolean("needStoragePermit", needStoragePermit);
            outState.putBoolean("finish", finish);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (finish) return;
            if (needBtPermit) {
                // Example with both permissions wanted and nothing granted: the first resume sets
                // flagBt to -1, requests, and returns. When the dialog closes, the next resume
                // sets flagBt to 1 if the permission was granted or leaves it at -1, then handles
                // storage the same way. A third resume, after the settings screen, calls back with
                // both results.
                if (checkBt(requireActivity()))
                    flagBt = 1;
                else if (flagBt == 0) {
                    flagBt = -1;
                    bt(requireActivity());
                    // Returning waits for the next resume, so only one dialog or screen is shown
                    // at a time and storage is not asked for until Bluetooth is answered.
                    return;
                }
            }
            if (needStoragePermit) {
                if (checkStorage(requireActivity()))
                    flagStorage = 1;
                else if (flagStorage == 0) {
                    flagStorage = -1;
                    storage(requireActivity());
                    return;
                }
            }
            // With a null callback, finish is never set and the fragment stays attached; flags
            // already at -1 or 1 keep it from asking again.
            if (callback != null) {
                requireActivity().runOnUiThread(() -> callback.finish(flagBt == 1, flagStorage == 1));
                // Clearing the callback and setting finish make it fire only once, even if the
                // fragment resumes again before removal completes.
                callback = null;
                finish = true;
                requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
        }

        /**
         * Asks only for the permissions that checkBt finds missing, using request code 1; the
         * outcome is read back by re-checking in onResume.
         */
        private void bt(Activity context) {
            List<String> needed = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                    needed.add(Manifest.permission.BLUETOOTH_CONNECT);
                    needed.add(Manifest.permission.BLUETOOTH_SCAN);
                }
            }
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!needed.isEmpty())
                ActivityCompat.requestPermissions(context, needed.toArray(new String[0]), 1);
        }

        private void storage(Activity context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    try {
                        // Opens this package's all-files access screen with request code 22; if
                        // that intent cannot be launched, the general all-files access list opens
                        // instead.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
                        context.startActivityForResult(intent, 22);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        context.startActivityForResult(intent, 22);
                    }
                }
            } else {
                // Before Android R a normal runtime request for WRITE_EXTERNAL_STORAGE is used.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }

        /**
         * Requests only the missing media permissions: images, video and audio on Android 13 and
         * later, otherwise READ_EXTERNAL_STORAGE. Nothing is requested when all are already
         * granted.
         */
        public void media(Activity context) {
            List<String> needed = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.READ_MEDIA_VIDEO);
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.READ_MEDIA_AUDIO);
                }
            } else {
                //        需要至少存储权限
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            if (!needed.isEmpty()) {
                ActivityCompat.requestPermissions(context, needed.toArray(new String[0]), 1);
            }
        }
    }

    public interface Callback {
        /**
         * Each flag is true only if that permission passed its check during the flow; a permission
         * that was not asked for is reported as false.
         */
        void finish(boolean permit_bt, boolean permit_storage);
    }


}

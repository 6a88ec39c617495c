/*
 * Scans for Bluetooth LE devices, lists matching ones and opens an examination screen for the
 * device the user taps. Search starts automatically in onCreate through a simulated click on the
 * start button. That click checks location permission and, on API 23 and up, that a location
 * provider is on, asks the adapter to turn on if it is off, and then starts an LE scan. The scan
 * callback filters devices by name and by the hex form of the reversed scan record, adding new
 * ones to the list on the UI thread. A scan ends after 30 s, after 5 s if the adapter is still
 * off, on pause, on cancel or on an item tap. A broadcast receiver restarts or stops it when the
 * adapter state changes. shared flags mScanning and mDisabled coordinate these paths.
 */
package ru.zalmevia.mobile.patient.ktg;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.adapters.list.RecyclerViewAdapterBluetoothDeviceList;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;

/**
 * Активность списка дивайсов по Bluetooth
 */
public class ActivityBluetoothDeviceList extends BaseActivity {
    private static final String TAG = "ActivityBluetoothDeviceList";
    /**
     * Matched as a substring of the uppercase hex string built from the reversed scan record, so
     * the letters must stay uppercase.
     */
    private static final String MY_UUID = "FFF0";
    /**
     * 30000 ms, so one search runs for at most 30 seconds.
     */
    private static final long SCAN_PERIOD = 30000; // Stops scanning after SCAN_PERIOD
    /**
     * 5000 ms after a search starts, it is stopped if the adapter is still not enabled.
     */
    private static final long ENABLE_CHECK_PERIOD = 5000; // Checks if the adapter is enabled
    private static final String EXTRA_CONSULTATION_ID = "EXTRA_CONSULTATION_ID";

    // Адаптер Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the start and stop buttons; setButtonSearchStatus keeps exactly one of them visible.
     */
    private PSTabBar mActionBar;
    // Обработчики задержек
    private Handler mHandlerScanDelay, mHandlerEnableDelay;
    // Флаг поиска устройств
    private boolean mScanning;
    /**
     * Stays false until the first search passes the null-adapter check; until then toggleHeader
     * changes nothing.
     */
    private boolean mWasScanned = false;
    // Список найденных устройств
    private RecyclerView mRecyclerViewDeviceList;
    private RecyclerViewAdapterBluetoothDeviceList mRecyclerViewAdapter;

    /**
     * Read from the intent; it decides which ActivityExamination launcher an item tap uses.
     */
    private boolean mIsShowToPickExaminationFromRequest;

    // Элементы actionbar'а
    private PSTabBarItem mButtonStartSearch, mButtonStopSearch;

    // Элементы списка
    private LinearLayout mLlRvHeader;
    private ImageView mImageViewBluetooth;
    private TextView mTextViewText;
    private View mHeaderShade;
    /**
     * Request code for the system location settings screen, handled in onActivityResult.
     */
    private static final int ENABLE_LOCATION_REQUEST_CODE = 24;

    /**
     * Stays 0 when the activity was opened through showActivity, which passes no extras.
     */
    private long mConsultationId;

    /**
     * Set by checkBluetooth when it asks the adapter to turn on. While it is true,
     * startDeviceSearch skips startLeScan and leaves starting the scan to the STATE_ON broadcast.
     * stopDeviceSearch clears it.
     */
    private boolean mDisabled = false;

    // Обработчик найденных устройств
    private BluetoothAdapter.LeScanCallback mCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            // Devices without a name, or whose name starts with "SNM", are skipped.
            if (bluetoothDevice.getName() != null && !bluetoothDevice.getName().startsWith("SNM")) {

                // Reverses the scan record byte by byte, e.g. {0x01, 0x02, 0x03} becomes {0x03,
                // 0x02, 0x01}, before it is turned into hex.
                byte[] rev = new byte[bytes.length];
                for (int k = 0; k < bytes.length; k++) {
                    rev[k] = bytes[bytes.length - 1 - k];
                }
                String rstr = bytesToHex(rev);
                if (rstr.contains(MY_UUID) && !mRecyclerViewAdapter.hasDevice(bluetoothDevice)) {
                    // List changes are posted to the UI thread because the adapter backs a
                    // RecyclerView.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerViewAdapter.addDevice(bluetoothDevice);
                            // The header shade is shown again once the list has at least one
                            // device; startDeviceSearch hides it.
                            if (mRecyclerViewAdapter.hasDevices()) {
                                mHeaderShade.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    };
    // Обработчик изменений состояния Bluetooth адаптера
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state reads as ERROR and matches no case, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // On API 19 and below, the reaction is delayed 200 ms and then run on the
                        // UI thread. On newer versions it runs directly in onReceive.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mScanning) {
                                                // Goes through the stop button's listener, so both
                                                // the scan and the visible buttons are reset
                                                // together.
                                                mButtonStopSearch.performClick();
                                            }
                                        }
                                    });
                                }
                            }, 200);
                        } else {
                            if (mScanning) { // If scannig
                                mButtonStopSearch.performClick();
                            }
                        }
                        break;
                    // Resumes the scan only if a search is marked as running. This is the path by
                    // which a search deferred because the adapter was off (mDisabled true)
                    // actually starts scanning.
                    case BluetoothAdapter.STATE_ON:
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mScanning) {
                                                mBluetoothAdapter.startLeScan(mCallback);
                                            }
                                        }
                                    });
                                }
                            }, 300);
                        } else {
                            if (mScanning) {
                                mBluetoothAdapter.startLeScan(mCallback);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Отображение активности
     *
     * @param activity     Активность, вызвавшая ее
     * @param consultationId id консультации
     */
    public static void showActivityForResult(Activity activity, long consultationId,
            boolean showToPickExaminationFromRequest) {
        Intent intent = new Intent(activity, ActivityBluetoothDeviceList.class);
        intent.putExtra(EXTRA_CONSULTATION_ID, consultationId);
        intent.putExtra("IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST", showToPickExaminationFromRequest);
        activity.startActivityForResult(intent, 8);
    }

    /**
     * Отображение активности
     *
     * @param activity Активность, вызвавшая ее
     */
    public static void showActivity(Activity activity) {
        Intent intent = new Intent(activity, ActivityBluetoothDeviceList.class);

        activity.startActivityForResult(intent, 8);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes with RESULT_CANCELED; the item still reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_list);

        if (getIntent() != null) {
            mConsultationId = getIntent().getLongExtra(EXTRA_CONSULTATION_ID, 0);
            mIsShowToPickExaminationFromRequest = getIntent().getBooleanExtra(
                    "IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST", false);
        }
        // Инициализируем тулбар
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_nav);

        getSupportActionBar().setTitle(R.string.activity_bluetooth_device_list_title);

        mActionBar = findViewById(R.id.action_bar);
        mActionBar.setActionBarMode(1);
        mLlRvHeader = findViewById(R.id.llRvHeader);
        mTextViewText = findViewById(R.id.textViewText);
        mImageViewBluetooth = findViewById(R.id.imageViewBlueTooth);
        mHeaderShade = findViewById(R.id.headerShade);

        // Кнопка запуска поиска устройства
        mButtonStartSearch = new PSTabBarItem(ActivityBluetoothDeviceList.this,
                getString(R.string.activity_bluetooth_device_list_search), R.drawable.ic_search_toolbar);
        // Starts a search only when checkPermissions returns true. Otherwise the search is resumed
        // later by onPermissionResult or by onActivityResult after the location settings screen.
        mButtonStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermissions()) {
                    startDeviceSearch();
                    setButtonSearchStatus(true);
                }
            }
        });
        // Кнопка отмены поиска устройства
        mButtonStopSearch = new PSTabBarItem(ActivityBluetoothDeviceList.this,
                getString(R.string.activity_bluetooth_device_list_cancel), R.drawable.ic_clear_tapbar);
        mButtonStopSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopDeviceSearch();
                setButtonSearchStatus(false);
            }
        });

        mActionBar.addButton(mButtonStartSearch);
        mActionBar.addButton(mButtonStopSearch);
        mActionBar.setVisibility(View.VISIBLE);


        // Begins in the idle state with only the start button visible.
        setButtonSearchStatus(false);

        // Список устройств
        mRecyclerViewAdapter = new RecyclerViewAdapterBluetoothDeviceList(
                new RecyclerViewAdapterBluetoothDeviceList.BluetoothRecyclerViewListener() {
                    @Override
                    public void onItemClick(BluetoothDevice device) {
                        // The scan is stopped before the examination screen opens, so no scanning
                        // continues behind it.
                        stopDeviceSearch();
                        if (mIsShowToPickExaminationFromRequest) {
                            ActivityExamination.showActivityForResult(ActivityBluetoothDeviceList.this, mConsultationId,
                                    device, true);
                        } else {
                            ActivityExamination.showActivity(ActivityBluetoothDeviceList.this, device);
                        }
                    }
                });
        mRecyclerViewDeviceList = findViewById(R.id.recyclerViewDeviceList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerViewDeviceList.setLayoutManager(layoutManager);
        mRecyclerViewDeviceList.setItemAnimator(new DefaultItemAnimator());
        mRecyclerViewDeviceList.setAdapter(mRecyclerViewAdapter);

        // Both handlers are created on the main thread, so their delayed checks run there; they
        // are separate so each can be cleared on its own in stopDeviceSearch.
        mHandlerScanDelay = new Handler();
        mHandlerEnableDelay = new Handler();

        // Инициализируем Bluetooth-адаптер
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null, and startDeviceSearch and
        // stopDeviceSearch return at once.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(100);
        // Registered here and unregistered in onDestroy, so state changes are also received while
        // paused.
        registerReceiver(mReceiver, filter);

        // Запускаем поиск устройств по Bluetooth
        mButtonStartSearch.performClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan when the screen leaves the foreground; nothing in this class restarts it
        // on return, so the user must press search again.
        mButtonStopSearch.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ENABLE_LOCATION_REQUEST_CODE) {
            // On return from location settings, the check runs again without a dialog, and the
            // search restarts only if a provider is now on.
            if (checkLocation(false)) {
                mButtonStartSearch.performClick();
            }
        }

        // A result arriving with request code 8 is passed on to this screen's caller only if it
        // carries a true EXTRAS_IS_EXAMINATION flag; otherwise the list stays open.
        if (requestCode == 8) {
            if (data != null && data.getBooleanExtra("EXTRAS_IS_EXAMINATION", false)) {
                setResult(RESULT_OK, data);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPermissionResult(int requestCode, boolean success) {
        super.onPermissionResult(requestCode, success);
        // Handles the answer to the request made by checkPermissions with code 1571, continuing to
        // the location check only if fine location is now granted.
        if (requestCode == 1571
                && doesHasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (checkLocation(true)) {
                startDeviceSearch();
                setButtonSearchStatus(true);
            }
        }
    }

    private void startDeviceSearch() {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Marks that a search has happened, so toggleHeader starts updating the header.
        mWasScanned = true;
        mHeaderShade.setVisibility(View.GONE);
        // Auto-stop timer; it acts only if the search is still running when it fires.
        mHandlerScanDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScanning) {
                    stopDeviceSearch();
                    setButtonSearchStatus(false);
                }
            }
        }, SCAN_PERIOD);
        // If the adapter is still off 5 s later, for example because enabling failed, the search
        // is abandoned and the buttons reset.
        mHandlerEnableDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mBluetoothAdapter.isEnabled()) {
                    stopDeviceSearch();
                    setButtonSearchStatus(false);
                }
            }
        }, ENABLE_CHECK_PERIOD);
        // mScanning must be true before toggleHeader, which then shows the active indicator
        // instead of the empty-list text.
        mScanning = true;
        toggleHeader();
        // Each search starts from an empty list with the footer shown.
        mRecyclerViewAdapter.clear();
        mRecyclerViewAdapter.addFooter(true);
        // When checkBluetooth has just asked the adapter to turn on, the scan is not started here
        // but by the STATE_ON broadcast.
        if (!mDisabled) {
            mBluetoothAdapter.startLeScan(mCallback);
        }
    }

    private void stopDeviceSearch() {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Clearing mDisabled lets the next search call startLeScan directly.
        mDisabled = false;
        mScanning = false;
        toggleHeader();
        mRecyclerViewAdapter.addFooter(false);
        // Both pending timers are cancelled so a stale one cannot stop a later search.
        mHandlerScanDelay.removeCallbacksAndMessages(null);
        mHandlerEnableDelay.removeCallbacksAndMessages(null);
        mBluetoothAdapter.stopLeScan(mCallback);
    }

    /**
     * Updates the header only after the first search. It shows the idle icon and the empty text
     * when no devices were found and no scan is running; in every other case it shows the active
     * icon and hides the text.
     */
    private void toggleHeader() {
        if (mWasScanned) {
            mLlRvHeader.setVisibility(View.VISIBLE);
            if (!mRecyclerViewAdapter.hasDevices() && !mScanning) {
                // Clearing here also removes the footer rows left from the finished scan.
                mRecyclerViewAdapter.clear();
                mImageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_indicators);
                mTextViewText.setVisibility(View.VISIBLE);
            } else {
                mImageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_active_indicators);
                mTextViewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without fine location permission it only asks for it and returns false, and
     * onPermissionResult continues. With permission it defers to checkLocation, showing a dialog
     * if needed.
     */
    private boolean checkPermissions() {
        if (!doesHasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            doCheckPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1571);
            return false;
        } else {
            return checkLocation(true);
        }
    }

    /**
     * Returns whether a search may start now, and turns the adapter on as a side effect when it
     * does. Below API 23 no location check is made.
     */
    private boolean checkLocation(boolean withDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // A one-element array is used so the anonymous listeners can write to it.
            final boolean[] result = new boolean[1];
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled;
            boolean network_enabled;

            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Both GPS and network providers must be off for the search to be blocked.
            if (!gps_enabled && !network_enabled) {
                if (withDialog) {
                    String message = getResources().getString(R.string.enable_geoposition);
                    PSPickerDialog dialog = new PSPickerDialog.Builder(this)
                            .withText(message)
                            .withOkButton(getString(R.string.enable_bluetooth).toUpperCase(), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opening the settings screen leads back to onActivityResult
                                    // with ENABLE_LOCATION_REQUEST_CODE.
                                    result[0] = true;
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, ENABLE_LOCATION_REQUEST_CODE);
                                }
                            }).withCancelButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    result[0] = false;
                                }
                            }).setCanceledOnTouchOutside(true).build();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            result[0] = false;
                        }
                    });
                    dialog.show();
                } else {
                    result[0] = false;
                }
            } else {
                checkBluetooth();
                result[0] = true;
            }
            // The dialog's listeners run only after this method has returned, so when the dialog
            // is shown this returns false and no search starts now.
            return result[0];
        } else {
            checkBluetooth();
            return true;
        }
    }

    private void checkBluetooth() {
        // enable() only requests the change; the adapter reports it through the
        // ACTION_STATE_CHANGED broadcast, which then starts the pending scan.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mDisabled = true;
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Перевод массива байт в шеснадцатиричную строку
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex characters, e.g. 0xAB = 171 gives hexArray[171 >>> 4
        // = 10] = 'A' and hexArray[171 & 0x0F = 11] = 'B'.
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the array indices
            // stay in 0–15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Покажет нужные кнопки в зависимости от режима (включен поиск или выключен)
     *
     * @param scanStart Режим поиска. True - поиск включен, false выключен
     */
    private void setButtonSearchStatus(boolean scanStart) {
        if (scanStart) {
            mActionBar.showButton(mButtonStopSearch);
            mActionBar.hideButton(mButtonStartSearch);
        } else {
            mActionBar.hideButton(mButtonStopSearch);
            mActionBar.showButton(mButtonStartSearch);
        }
    }
}

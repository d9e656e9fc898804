/*
 * Runs the configuration screen for AX141100 devices over Bluetooth. A discovery receiver collects
 * found devices into a SelectBTNode list; the user's pick is stored in shared preferences and
 * passed to bravitecBTHandler to connect, and a status view turns green or red depending on the
 * result. Drawer items go through showSelectedPage, which builds the matching configuration
 * fragment and wires it to this activity and the handler; fragments and dialogs send their
 * commands back through onCommand or onDialogPositiveClick to sendBTMessage. Shared preferences
 * keep the selected address, the last page and the configuration mode and code across restarts.
 * onResume registers the receiver and onPause unregisters it, so the two must stay paired.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import android.Manifest;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANBusConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANFwdConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANLoggingConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANRXConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANScope;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANScopeMessage;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100ConfigMode;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100ConnectConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100FlashMemConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100LEDConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100MiscConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100PinConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100RTCConfig;
import com.bravitec.can2btconfiguration.FileHandling.AxioReadDirectoryFragment;
import com.bravitec.can2btconfiguration.FileHandling.BravitecFlashContentsStore;
import com.bravitec.can2btconfiguration.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Single activity of the configuration app. It owns the Bluetooth discovery receiver, the
 * connection status display and the navigation drawer. It swaps the AX141100 configuration pages
 * into the fragment container and forwards their commands to the BravitecBTHandler.
 */
public class MainActivity extends AppCompatActivity
        implements SelectBTNode.NoticeDialogListener,
                    NavigationView.OnNavigationItemSelectedListener,
                    View.OnClickListener,
                    EditParameterDialogFragment.NoticeDialogListener,
                    BTAX141100MiscConfig.CommandListener,
                    BTAX141100FlashMemConfig.CommandListener,
                    BTAX141100ConnectConfig.CommandListener,
                    BTAX141100CANRXConfig.CommandListener,
                    BTAX141100RTCConfig.CommandListener,
                    BTAX141100CANLoggingConfig.CommandListener,
                    BTAX141100CANScope.CommandListener,
                    BTAX141100LEDConfig.CommandListener,
                    BTAX141100CANBusConfig.CommandListener,
                    BTAX141100CANFwdConfig.CommandListener,
                    BTAX141100ConfigMode.CommandListener
{
    /**
     * Background colour shows the last connection outcome: green after startBTConnection returns
     * 0, red after a failed connect, a disconnect broadcast or onDestroy.
     */
    private TextView _bdaddrConnectStatus;
    /**
     * Page currently shown in fragment_container, or null before the first page. onPause and
     * determineMenutoDisplay detach it, and onDialogPositiveClick hands it CAN frame entries.
     */
    public BTBravitecMessageFragment _currentFragment = null;
    /**
     * Console text view. It starts at one line and grows to MAX_LINE once a page is shown;
     * PrintDataToConsole trims it to that many lines.
     */
    public TextView _tvCommandConsole;
    /**
     * Request codes that onActivityResult uses to tell the file-share picker apart from the folder
     * picker. Both differ from REQUEST_ENABLE_BT.
     */
    public static final int ACTIVITY_CHOOSE_FILE_CODE = 503;
    public static final int SAVE_FILE_REQUEST_CODE = 502;
    ProgressDialog _dialog = null;
    /**
     * Default controller view, shown while no configuration page is active. showSelectedPage sets
     * it to GONE and determineMenutoDisplay makes it VISIBLE again.
     */
    private View _defaultFragment = null;

    /**
     * Static handle to the most recently created instance, set in onCreate. It is the Context for
     * toasts and dialogs and is given to each page as hostActivity.
     */
    public static MainActivity _mainActivity;

    /**
     * Operation code passed to AxioReadDirectoryFragment when the share button is long-pressed.
     */
    public static final byte OPERATION_SHARE = 1;

    private NavigationView _navigationView;

    private FloatingActionButton _fabOptions;
    private FloatingActionButton _fabScan;
    private FloatingActionButton _fabSelect;
    private FloatingActionButton _fabShare;
    private FloatingActionButton _fabSaveFile;

    private LinearLayout    _layoutFab;
    private Animation       _fabOpenAnim;
    private Animation       _fabCloseAnim;
    private Animation       _fabRotCW;
    private Animation       _fabRotCCW;
    /**
     * True while the four secondary buttons are shown. Only manageFabAnim flips it, so each
     * options tap alternates between opening and closing.
     */
    private boolean         _isFABOpen;

    /**
     * Back presses counted outside the open drawer. It is reset to 0 whenever Back closes the
     * drawer, so the two-press exit restarts from there.
     */
    private byte            _exitCount;
    /**
     * Texts that frameHeaderManager copies into the three header views. showSelectedPage and
     * determineMenutoDisplay set them first.
     */
    private String          _infoFragHeader;
    private String          _descFragHeader;
    private String          _mainFragHeader;

    private DrawerLayout    _drawer;

    /* Drawer menu...   */
    private View    _navHeader;
    private Toolbar _toolbar;

    /********************************************************************************************/
    /*                  Bluetooth specific objects                                              */
    /********************************************************************************************/
    ArrayList<String> foundBTDevices = new ArrayList<String>();
    /**
     * Default adapter, or null on hardware without Bluetooth. It is filled in CheckBTState and
     * then handed to bravitecBTHandler.initBTConnection.
     */
    BluetoothAdapter btAdapter;
    /**
     * A new receiver is built on every registerBTReceiver call. onPause sets this to null after
     * unregistering, which is how onDestroy knows not to unregister it again.
     */
    BroadcastReceiver mReceiver;
    /**
     * Shows the selected device address. Its text is checked against SIZE_OF_MAC_ADDR and
     * EMPTY_BD_ADDR before any connect, and a long press opens the Connect dialog.
     */
    TextView connectionBDADDR;
    /**
     * Number of distinct devices reported by ACTION_FOUND. It is only ever incremented here, so
     * once any device has been seen, the select button opens the list instead of reconnecting.
     */
    int noOfFoundBTDevices;
    /**
     * Device list dialog. It is shown when discovery starts or when the select button is tapped
     * after devices were found.
     */
    SelectBTNode newFragment;
    TextView tvCurrentPage;
    /********************************************************************************************/
    /*                  Bravitec specific bluetooth handler                                    */
    /********************************************************************************************/
    public BravitecBTHandler bravitecBTHandler;

    /********************************************************************************************/
    /*                      Data for saving files locally                                       */
    /********************************************************************************************/
    public void setBravitecRootDirectory(File bravitecRootDirectory) {
        // Writes a static field, so every instance of the activity sees the same root directory.
        MainActivity.bravitecRootDirectory = bravitecRootDirectory;
    }

    public File getBravitecRootDirectory() {
        return bravitecRootDirectory;
    }

    public static File bravitecRootDirectory;

    /**
     * Returns the static config file path. shareConfigurationFile refuses to share while it is
     * null.
     */
    public File getBravitecConfigFile() {
        return bravitecConfigFilePath;
    }

    public void setBravitecConfigFile(File bravitecConfigFilePath) {
        MainActivity.bravitecConfigFilePath = bravitecConfigFilePath;
    }

    public static File bravitecConfigFilePath;
    private File _SharedFile;
    private Uri _sharedFileURI;

    Bundle dialogArgs;

    /**
     * Permission request codes, all set to 1. Only PERMISSION_ALL is passed in onCreate, and the
     * scan button requests with a literal 2.
     */
    final int MY_PERMISSIONS_ACCESS_COARSE_LOCATION = 1;
    final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    final int MY_PERMISSIONS_BLUETOOTH = 1;
    final int MY_PERMISSIONS_BLUETOOTH_CONNECT = 1;
    final int PERMISSION_ALL = 1;
    final int REQUEST_ENABLE_BT         = 1;

    /**
     * Maximum lines kept by PrintDataToConsole; MAX_SCOPE_LINE is the same limit for
     * PrintDataToCANScope.
     */
    final int   MAX_LINE                = 6;
    final int   MAX_SCOPE_LINE          = 40;
    /**
     * Placeholder that means no device is selected. SIZE_OF_MAC_ADDR is six two-digit hex pairs
     * plus five colons: 6*2+5 = 17.
     */
    final String EMPTY_BD_ADDR          = "00:00:00:00:00:00";
    final int   SIZE_OF_MAC_ADDR        = 17;
    /**
     * Preference file and keys. CURRENT_PAGE_PREF holds a drawer item id, or -1 for none.
     * CONFIGURATION_MODE_ACTIVE is 0 or 1, and CONFIGURATION_CODE holds a string, with "empty"
     * meaning no code is stored.
     */
    final String PREFS_NAME             = "CAN2BTConfiguration_Config";
    final String CURRENT_PAGE_PREF      = "current_page";
    final String CURRENT_BDADDR         = "current_bdaddr";
    final String CONFIGURATION_MODE_ACTIVE = "configuration_mode";
    final String CONFIGURATION_CODE     = "configuration_code";
    final String EMPTY_CONFIGURATION_CODE = "empty";


    private String TAG = this.getClass().getName();

    public BTBravitecMessageFragment get_currentFragment() {
        return _currentFragment;
    }

    public TextView get_commandConsole() {
        return _tvCommandConsole;
    }

    /**
     * Prompts only when an adapter exists but is switched off; the user's answer comes back to
     * onActivityResult with REQUEST_ENABLE_BT. A null adapter is passed over without any message.
     */
    void CheckBTState() {
        Log.i(TAG, "CheckBTState starting...");
        // Check for Bluetooth support and then check to make sure it is turned on
        // Emulator doesn't support Bluetooth and will return null
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null) {
            if (!btAdapter.isEnabled()) {
                Log.w(TAG, "Bluetooth NOT enabled!");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                Log.i(TAG, "Bluetooth is enabled and available");

            }
        }
    }

    /********************************************************************************************/
    /*                              Navigation View Stuff...                                    */
    /********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i (TAG, "onCreate MainActivity");
        setContentView(R.layout.activity_main);

        _defaultFragment =  findViewById(R.id.default_controller_frag);

        /*             set up our progress dialog                                               */
        _dialog = new ProgressDialog(this);

        /*                  Initialisation code is here                                         */
        _exitCount      = 0;
        // Set before any listener is registered, because those listeners use _mainActivity as
        // their Context.
        _mainActivity = this;
        noOfFoundBTDevices = 0;

        /*                           Bluetooth operations display                               */
        connectionBDADDR = findViewById(R.id.currentBDADDR);
        _tvCommandConsole = findViewById(R.id.command_console);

        // With input type NULL the address view never opens the soft keyboard, and the
        // window-level hidden state keeps the keyboard away as well.
        connectionBDADDR.clearComposingText();
        connectionBDADDR.setInputType(InputType.TYPE_NULL);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Start with one line at a time.
        _tvCommandConsole.setLines(1);
        // Created before initNavViewMenu runs, because that method reads the handler's selected
        // address into connectionBDADDR.
        bravitecBTHandler = new BravitecBTHandler();

        /* Creates a main directory with the sub dirs...                                    */
        BravitecFlashContentsStore.createDirectoryOnStartup();

        /*                      Connection Hook                                                 */
        _bdaddrConnectStatus = findViewById(R.id.spacer_tv);
        connectionBDADDR.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An address is accepted only if it has at least 17 characters and is not the
                // placeholder. For example, "00:11" (5 characters) is rejected with a toast.
                if ((connectionBDADDR.length() < SIZE_OF_MAC_ADDR) || (connectionBDADDR.getText().toString().equals(EMPTY_BD_ADDR))) {
                    Toast.makeText(_mainActivity, "MAC Address Invalid. Please scan for new device.", Toast.LENGTH_SHORT).show();
                }
                else {
                    AlertDialog.Builder connectionDialog = new AlertDialog.Builder(_mainActivity);
                    connectionDialog.setTitle("Options for Bluetooth Device:");
                    connectionDialog.setMessage("\n  - " + connectionBDADDR.getText());
                    /* Handle a Cancel button click event    */
                    connectionDialog.setNegativeButton("Cancel", null);
                    connectionDialog.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            // A return value of 0 is treated as a successful connection; any other
                            // value takes the failure branch.
                            if (bravitecBTHandler.startBTConnection(MainActivity.this) == 0) {
                                // Check if we are in configuration mode...
                                int configMode = settings.getInt(CONFIGURATION_MODE_ACTIVE, 0);
                                if (configMode == 1) {
                                    String confCode = settings.getString(CONFIGURATION_CODE, EMPTY_CONFIGURATION_CODE);
                                    if ((confCode.length() > 0) && (!confCode.equals(EMPTY_CONFIGURATION_CODE))) {
                                        String sconf_msg = "sconf " + confCode; // String to send...
                                        bravitecBTHandler.sendBTMessage(sconf_msg);
                                    }

                                }
                                // Reloads the address from preferences into the view and the
                                // handler, then turns the status view green.
                                setSuccessfulConnection();
                            } else {
                                // On failure, the view goes back to the default controller before
                                // the status turns red and the toast appears.
                                determineMenutoDisplay();   // Do this here...
                                setUnsuccessfulConnection(true);
                            }
                        }
                    });
                    connectionDialog.show();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Needs connectionBDADDR and bravitecBTHandler to exist already, since initNavViewMenu
        // writes the handler's address into the view.
        initNavViewMenu();
        initFloatingActionButtons();

        /* Check if we have a BT radio or BT devices Disabled                                   */
        CheckBTState();

        // All four permissions are requested in one call if any of them is missing. Nothing here
        // waits for the answer before initBTConnection runs.
        String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE};
        if(!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // Runs after CheckBTState, so btAdapter holds the default adapter, which may be null.
        bravitecBTHandler.initBTConnection(btAdapter);
    }

    /********************************************************************************************/
    /*                  Override onActivityResult code to set BT on or off                      */
    /********************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused enable request is only passed over here; Bluetooth simply stays off.
        if(requestCode == REQUEST_ENABLE_BT){
            if(resultCode == RESULT_OK){
                Log.i(TAG, "BT turned on OK");
            }
        }
        /*          Now get the files we need to send    Operation is SHARE            */
        else if (requestCode == ACTIVITY_CHOOSE_FILE_CODE) // Share no save...
        {
            // Multiple selections arrive as ClipData and a single one as getData; the URIs from
            // either are collected into one list.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    uris.add(data.getData());
                }
            }

            // Passes the collected URIs to whatever app the user picks from the chooser, as one
            // ACTION_SEND_MULTIPLE stream list.
            Intent mIntent = new Intent();
            mIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mIntent.setType("file/*");
            startActivity(Intent.createChooser(mIntent, null));
        }
        // Nothing is returned when the folder picker is cancelled
        else if (requestCode == SAVE_FILE_REQUEST_CODE && data != null)
        {
            Uri treeUri;
            try {
                // The picked folder is stored both as a DocumentFile and as its tree URI, so the
                // store can later write the flash data and the config file there.
                treeUri = data.getData();    // the entire tree...

                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                BravitecFlashContentsStore.setDocumentFilePath(pickedDir);
                BravitecFlashContentsStore.setSAFSaveConfigFileUri(treeUri);   // Used to store path to config file...
            }
            catch (RuntimeException e) {
                throw new RuntimeException(e);
            }
            try {
                // Runs only after the folder is stored, because the save name prompt writes into
                // that folder; a failure is printed and otherwise ignored.
                BravitecFlashContentsStore.askUserForSaveAsFlashDataName();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i (TAG, "onPause MainActivity");
        // Detaching keeps the page instance but removes its view while the activity is not in the
        // foreground.
        if (_currentFragment != null) {
            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMgr.beginTransaction();
            // Sets the fragment to invisible.
            fragTrans.detach(_currentFragment);
            fragTrans.commit();
        }
        // Matches the registerBTReceiver call made in onResume.
        unregisterReceiver(mReceiver);
        // Already unregistered, so onDestroy must not unregister it again
        mReceiver = null;
    }


    @Override
    public void onBackPressed() {
        SharedPreferences.Editor settingsEditor;

        // Back first closes an open drawer, and that also resets the exit count.
        if (_drawer.isDrawerOpen(GravityCompat.START)) {
            _drawer.closeDrawer(GravityCompat.START);
            _exitCount = 0;
        } else {
            // Trace: the first press raises the count from 0 to 1 and shows the toast. The second
            // press raises it to 2, fails the ==1 test, and the prefix increment makes it 3, which
            // is above 1, so the app exits.
            _exitCount++;
            if (_exitCount == 1) {
                Toast.makeText(this, "Press Back Again to Exit...", Toast.LENGTH_SHORT).show();
            }
            else if (++_exitCount > 1) {
                // Close Application
                super.onBackPressed();
                unregisterReceiver(mReceiver);
                // The last page and the configuration mode and code are cleared, so the next
                // launch neither restores a page nor resends sconf. commit writes synchronously,
                // so the values are saved before System.exit ends the process.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                settingsEditor = settings.edit();
                settingsEditor.putInt(CURRENT_PAGE_PREF, -1);  // Then clear it from the memory..
                settingsEditor.putInt(CONFIGURATION_MODE_ACTIVE, 0);  // Then clear it from the memory..
                settingsEditor.putString(CONFIGURATION_CODE, EMPTY_CONFIGURATION_CODE);  // Then clear it from the memory..
                settingsEditor.commit();
                Log.i(TAG,"current page & config data cleared from prefs");

                System.exit(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart MainActivity");

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        /* get the target MAC address    */
        if (connectionBDADDR != null) {
            // An address already in the view takes priority, upper-cased; the saved CURRENT_BDADDR
            // is used only when the view is empty or shows the placeholder.
            String currentBDADDR = connectionBDADDR.getText().toString().toUpperCase();
            if ((currentBDADDR.length() > 0) && (!currentBDADDR.equals(EMPTY_BD_ADDR))) {
                bravitecBTHandler.setSelectedAddress(currentBDADDR);
            }
            else {
                // Check if saved path exists
                currentBDADDR = settings.getString(CURRENT_BDADDR, EMPTY_BD_ADDR);
                if ((currentBDADDR.length() > 0) && (!currentBDADDR.equals(EMPTY_BD_ADDR))) {
                    connectionBDADDR.setText(currentBDADDR);
                    bravitecBTHandler.setSelectedAddress(currentBDADDR);
                }
                else {
                    Log.i(TAG, "Please select a BT device to connect to...");
                }
            }
        }
        else {
            Log.i(TAG, "Please select a BT device to connect to...");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i (TAG, "onStop MainActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume MainActivity");

        // A fresh receiver is registered on every resume, paired with the unregister in onPause.
        registerBTReceiver();
        // The last page is restored only while a link is up. A stored -1 matches no menu id, so
        // showSelectedPage logs it as unknown and leaves the screen unchanged.
        if (BTApplication.getConnectionEstablished()) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            int currentPage = settings.getInt(CURRENT_PAGE_PREF, -1);

            showSelectedPage(currentPage);
        }
    }

    public void registerBTReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery starts...
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Each discovery start clears the dedup list and opens a new device dialog,
                    // which later ACTION_FOUND broadcasts fill in.
                    foundBTDevices = new ArrayList<String>();
                    newFragment = new SelectBTNode();
                    newFragment.show(getFragmentManager(), "new_list_of_devices");
                }
                // When discovery is finished
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.i(TAG, "Discovery done.");

                    // Tells the open device list that scanning has ended.
                    SelectBTNode.ScanningComplete();
                }
                // When discovery finds a device
                else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    Log.i(TAG, "BT Action Found!");
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The entry is the name, a space and the address. onDialogItemClick depends on
                    // the address being the last whitespace-separated token. getName can return
                    // null, which yields "null AA:BB:…".
                    String foundDevice = device.getName() + " " + device.getAddress();
                    // The same name and address pair reported twice during one discovery is added
                    // only once.
                    if (!foundBTDevices.contains(foundDevice)) {
                        Log.i(TAG, foundDevice);
                        foundBTDevices.add(foundDevice);
                        noOfFoundBTDevices++;
                        SelectBTNode.addBTNode(foundDevice);
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    /* Set the un successful connection information.    */
                    Log.i(TAG, "BT Disconnected!");
                    // A dropped link turns the status red, clears the shared connection flag and
                    // returns the screen to the default controller.
                    _bdaddrConnectStatus.setBackgroundColor(Color.RED);
                    BTApplication.setConnectionEstablished(false);
                    Toast.makeText(_mainActivity, "Device Disconnected... ", Toast.LENGTH_SHORT).show();
                    determineMenutoDisplay();
                }
            }
        };

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Bond state changes are delivered but fall through every branch above, so they have no
        // effect.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    private void setSuccessfulConnection() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        /* get the target MAC address    */
        if (connectionBDADDR != null) {
            // The address comes from preferences, not from the handler, so the displayed address
            // is the last one stored by onDialogItemClick.
            String currentBDADDR = settings.getString(CURRENT_BDADDR, EMPTY_BD_ADDR);
            if ((currentBDADDR.length() > 0) && (!currentBDADDR.equals(EMPTY_BD_ADDR))) {
                connectionBDADDR.setText(currentBDADDR);
                bravitecBTHandler.setSelectedAddress(currentBDADDR);
            }
        }
        /* Set the successful connection information.    */
        _bdaddrConnectStatus.setBackgroundColor(Color.GREEN);
    }

    /**
     * onDestroy passes false so that no toast appears while the activity is closing.
     */
    private void setUnsuccessfulConnection(boolean toastMsg) {
        /* Set the un successful connection information.    */
        _bdaddrConnectStatus.setBackgroundColor(Color.RED);
        if (toastMsg) {
            Toast.makeText(_mainActivity, "Unable to Connect to " + bravitecBTHandler.getSelectedAddress() + ". Please Try Again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy MainActivity");
        // Stops any running scan before the receiver and the connection are torn down.
        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }
        // Unregister receiver.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);

        // Closing the connection and clearing the flag keep BTApplication from reporting a live
        // link after the activity is gone.
        bravitecBTHandler.closeConnection();
        /* Set the un successful connection information.    */
        BTApplication.setConnectionEstablished(false);
        setUnsuccessfulConnection(false);
        super.onDestroy();
    }

    /********************************************************************************************/
    /*                              Extra Floating Action button Stuff...                       */
    /********************************************************************************************/
    // Alert Box
    public void AlertBox(String title, String message) {
        // The dialog has no buttons, so the user dismisses it by touching outside it or pressing
        // Back.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message + " Press OK to exit.")
                .show();
    }

    public void manageFabAnim() {
        // When closing, the buttons animate and then hide. When opening, they are shown first so
        // the open animation can be seen.
        if (_isFABOpen) {
            _fabOptions.startAnimation(_fabRotCCW);
            _fabScan.startAnimation(_fabCloseAnim);
            _fabSelect.startAnimation(_fabCloseAnim);
            _fabShare.startAnimation(_fabCloseAnim);
            _fabSaveFile.startAnimation(_fabCloseAnim);

            _fabScan.hide();
            _fabSelect.hide();
            _fabShare.hide();
            _fabSaveFile.hide();
            _isFABOpen = false;
        } else {
            _fabScan.show();
            _fabSelect.show();
            _fabShare.show();
            _fabSaveFile.show();

            _fabOptions.startAnimation(_fabRotCW);
            _fabScan.startAnimation(_fabOpenAnim);
            _fabSelect.startAnimation(_fabOpenAnim);
            _fabShare.startAnimation(_fabOpenAnim);
            _fabSaveFile.startAnimation(_fabOpenAnim);
            _isFABOpen = true;
        }
    }

    /********************************************************************************************/
    /*                              Support methods                                             */
    /********************************************************************************************/
    private void initNavViewMenu() {
        _toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(_toolbar);

        _drawer = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's drawer icon to the drawer, and syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, _drawer, _toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        _drawer.setDrawerListener(toggle);

        toggle.syncState();

        _navigationView = findViewById(R.id.axio_nav_view);
        /* Registers a call back for the navigation view object ! */
        _navigationView.setNavigationItemSelectedListener(this);
        _navHeader = _navigationView.inflateHeaderView(R.layout.nav_header_btmain);
        // Depends on connectionBDADDR and bravitecBTHandler being set up earlier in onCreate.
        connectionBDADDR.setText(bravitecBTHandler.getSelectedAddress());

        determineMenutoDisplay();
    }


    private void initFloatingActionButtons() {
        // get floating action button
        _layoutFab = findViewById(R.id.fabLayout);
        _fabOptions = findViewById(R.id.fabOptions);
        _fabScan = findViewById(R.id.fabScan);
        _fabSelect = findViewById(R.id.fabSelect);
        _fabShare = findViewById(R.id.fabShare);
        _fabSaveFile = findViewById(R.id.fabSave);

        // fetch FAB animations
        _fabOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fab_open);
        _fabCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fab_close);

        _fabRotCW = AnimationUtils.loadAnimation(getApplicationContext(), // rotCW
                R.anim.rotate_clockwise);

        _fabRotCCW = AnimationUtils.loadAnimation(getApplicationContext(), // rotCCW
                R.anim.rotate_counter_clockwire);

        _isFABOpen = false;

        // All five buttons route their taps to onClick, which switches on the view id.
        _fabOptions.setOnClickListener(this);
        _fabScan.setOnClickListener(this);
        _fabSelect.setOnClickListener(this);
        _fabShare.setOnClickListener(this);
        _fabSaveFile.setOnClickListener(this);
        // A long press lists the files in the app's folder, to share or delete one.
        _fabShare.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                manageFabAnim();
                AxioReadDirectoryFragment dirFragment = AxioReadDirectoryFragment.newInstance(OPERATION_SHARE, MainActivity.this);
                // newInstance may return null; in that case no dialog is shown.
                if (dirFragment != null)
                    dirFragment.show(getFragmentManager(), "axio_dir_files");
                return true;
            }
        });

        // Raises the button layout above the fragment container so the buttons stay visible and
        // receive taps.
        _layoutFab.bringToFront();
        _layoutFab.invalidate();

    }

    /**
     * Returns the screen to the default controller: the current page is detached and the default
     * view is shown. It runs during start-up, after a failed connect and after a disconnect
     * broadcast.
     */
    public void determineMenutoDisplay() {
        hideAllMenus();

        /* Hide any other fragment for that matter...                   */
        if (_currentFragment != null) {
            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMgr.beginTransaction();
            // Sets the fragment to invisible.
            fragTrans.detach(_currentFragment);
            fragTrans.commit();
        }
        if (_defaultFragment.getVisibility() == View.GONE) {
            _defaultFragment.setVisibility(View.VISIBLE);
        }

        // Determine which controller we need to show...
        _mainFragHeader = getString(R.string.ax141100_main_header);
        _infoFragHeader = getString(R.string.ax141100_full_description);
        _descFragHeader = "";

        // Update the frame header...
        frameHeaderManager();
        _navigationView.getMenu().setGroupVisible(R.id.ax141100_nav_view_menu, true);
    }

    private void hideAllMenus() {
        _mainFragHeader = getString(R.string.no_controller_selected);
        _descFragHeader = "";
        _navigationView.getMenu().setGroupVisible(R.id.ax141100_nav_view_menu, true);
    }


    /**
     * Copies the three header strings into their views; callers must set the strings first.
     */
    private void frameHeaderManager() {
        TextView fragHeader = findViewById(R.id.TagHeaderMenuControllerTxt);
        fragHeader.setText(_mainFragHeader);

        fragHeader = findViewById(R.id.TagHeaderAddDescTxtId);
        fragHeader.setText(_descFragHeader);

        fragHeader = findViewById(R.id.TagHeaderTagTypeTxtId);
        fragHeader.setText(_infoFragHeader);


    }

    /********************************************************************************************/
    /*                              Extra Dialog Stuff                                          */
    /********************************************************************************************/
    @Override
    public void onDialogItemClick(DialogFragment dialog, String selectedItem) {
        // We obtain the BDADDR of our device..and set this in the next edit MenuItem
        StringTokenizer BTItems = new StringTokenizer(selectedItem);
        // Example: "My Node AA:BB:CC:DD:EE:FF" has three tokens. The first two join without spaces
        // into BTName "MyNode", and the last becomes the address. An empty item has no tokens and
        // does nothing.
        if (BTItems.hasMoreTokens()) {
            int noOfItems = BTItems.countTokens();
            String BTName = "";
            for(int i = 0; i<noOfItems - 1; i++) {
                /* Concatenate the name tokens, without the white spaces...    */
                BTName += BTItems.nextToken();
            }
            // Obtain the MAC address from the BT item list             */
            String BTAddress = BTItems.nextToken();

            // Discovery is cancelled before connecting. The new address is then saved with apply,
            // so onStart and setSuccessfulConnection can read it back.
            bravitecBTHandler.cancelDiscovery();
            bravitecBTHandler.setSelectedAddress(BTAddress);   // Sets the new address...
            Log.i(TAG, bravitecBTHandler.getSelectedAddress() + " (" + BTName + ") selected...");

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();

            settingsEditor.putString(CURRENT_BDADDR, bravitecBTHandler.getSelectedAddress());
            settingsEditor.apply();
            Log.i(TAG, bravitecBTHandler.getSelectedAddress() + " stored to preferences");

            String connectAddress = "Connecting to " + bravitecBTHandler.getSelectedAddress();
            Toast.makeText(_mainActivity, connectAddress, Toast.LENGTH_SHORT).show();
            // The shared connection flag is cleared only when the pick differs from the address on
            // display, which marks the old link as no longer current.
            if (!connectionBDADDR.getText().toString().equals(bravitecBTHandler.getSelectedAddress())) {
                BTApplication.setConnectionEstablished(false);
            }
            connectionBDADDR.setText(bravitecBTHandler.getSelectedAddress());

            // Connects straight away; a result of 0 turns the status green and reloads the saved
            // address.
            int resultFromConnect = bravitecBTHandler.startBTConnection(this);
            if (resultFromConnect == 0) {
                setSuccessfulConnection();
            } else {
                setUnsuccessfulConnection(true);
            }
        }
    }

    /**
     * Cancels the scan when the device list is dismissed, so discovery does not keep running with
     * no dialog open.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Required for proper clean up....
        bravitecBTHandler.cancelDiscovery();
        Toast.makeText(getApplicationContext(),"Cancel BT device selection",Toast.LENGTH_LONG).show();
    }

    /********************************************************************************************/
    /*                               showSelectedPage                                           */
    /********************************************************************************************/
    public void showSelectedPage(int selectedItemID) {
        // Each drawer id maps to one page and its header text. An id that matches none of them
        // returns before any fragment or header is changed.
        BTBravitecMessageFragment newFragment;
        FragmentManager fragManager = getSupportFragmentManager();

        Log.i(TAG, String.format(Locale.US, "showSelectedPage: %d", selectedItemID));

        if (selectedItemID == R.id.ax141100ConfigMode) {
            _infoFragHeader = getString(R.string.config_mode_header);
            newFragment = BTAX141100ConfigMode.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100PinConfig) {
            _infoFragHeader = getString(R.string.pin_config_header);
            newFragment = BTAX141100PinConfig.newInstance(null);
        }
        else if (selectedItemID == R.id.ax141100ConnectConfig) {
            _infoFragHeader = getString(R.string.conn_config_header);
            newFragment = BTAX141100ConnectConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100CANBusConfig) {
            _infoFragHeader = getString(R.string.canbus_config_header);
            newFragment = BTAX141100CANBusConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100CANFilterConfig) {
            _infoFragHeader = getString(R.string.canfilt_config_header);
            newFragment = BTAX141100CANRXConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100CANFwdConfig) {
            _infoFragHeader = getString(R.string.canfwd_config_header);
            newFragment = BTAX141100CANFwdConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100CANLogConfig) {
            _infoFragHeader = getString(R.string.canlog_config_header);
            newFragment = BTAX141100CANLoggingConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100FlashConfig) {
            _infoFragHeader = getString(R.string.flash_config_header);
            newFragment = BTAX141100FlashMemConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100RTCConfig) {
            _infoFragHeader = getString(R.string.rtc_config_header);
            newFragment = BTAX141100RTCConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100MiscConfig) {
            _infoFragHeader = getString(R.string.misc_config_header);
            newFragment = BTAX141100MiscConfig.newInstance(null, this);
        }
        else if (selectedItemID == R.id.ax141100CANScope) {
            _infoFragHeader = getString(R.string.can_scope_header);
            // Obtain instance from application...
            BTAX141100CANScopeMessage scopeMessage = ((BTAX141100CANScopeMessage) BTApplication.getApplication().get_btCANFrameRecord());
            newFragment = BTAX141100CANScope.newInstance(scopeMessage, this);
        }
        else if (selectedItemID == R.id.ax141100LEDConfig) {
            _infoFragHeader = getString(R.string.led_config_header);
            newFragment = BTAX141100LEDConfig.newInstance(null, this);
        }
        else {
            Log.e(TAG, "Unknown page!");
            return;
        }
        /* set up the configuration object with the device name..   */
        if (newFragment != null) {
            // The page is given the activity, the fragment manager and the message handler before
            // commit. commit runs later, so these are set before the page's lifecycle starts.
            _tvCommandConsole.setLines(MAX_LINE);
            newFragment.hostActivity = _mainActivity;
            newFragment.hostFragmentManager = fragManager;
            newFragment.messageHandler = bravitecBTHandler;

            // Let's remove the other fragment, if one exists...
            if (_defaultFragment.getVisibility() == View.VISIBLE) {
                _defaultFragment.setVisibility(View.GONE);
            }
            FragmentTransaction fragTrans = fragManager.beginTransaction();
            // replace swaps out whatever page is in fragment_container, tagged "NewFunctionGroup".
            fragTrans.replace(R.id.fragment_container, newFragment, "NewFunctionGroup");
            fragTrans.commit();

            // If a valid current fragment exists, detach it and now promote the current fragment
            if (_currentFragment != null) {
                fragTrans.detach(_currentFragment);
            }
            // The new page becomes the target for onFrameEntered and for the detach calls in
            // onPause and determineMenutoDisplay.
            _currentFragment = newFragment;
            Log.i(TAG, "currentFragment set.");
        }
        else {
            Log.e(TAG, "currentFragment FAILED!");
        }
        // set the header display...
        frameHeaderManager();
    }

    /**
     * Shows the page, then saves its id with commit so onResume can restore the same page while
     * the link is up.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem v) {
        // Handle navigation view item clicks here.
        int id = v.getItemId();

        //will display the appropriate view
        showSelectedPage(id);

        // Now store this to memory...
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putInt(CURRENT_PAGE_PREF, id);
        settingsEditor.commit();
        Log.i(TAG,String.format(Locale.US, "page %d saved to prefs", id));

        //closing the drawer
        _drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * The displayed address is read up front, upper-cased, or "" when the view is missing; the
     * select branch may reconnect to it.
     */
    @Override
    public void onClick(View view) {
        String newBDADDR;
        Intent intent;

        if (connectionBDADDR != null) {
            newBDADDR = connectionBDADDR.getText().toString().toUpperCase();
        }
        else {
            newBDADDR = "";
        }

        switch (view.getId()) {
            case R.id.fabOptions:
                manageFabAnim();
                break;
            case R.id.fabScan:
                manageFabAnim();
                // From API level S onward, a missing BLUETOOTH_CONNECT grant leads to a request
                // with code 2 instead of a scan, so the user has to tap scan again once it is
                // granted.
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED)
                        && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                }
                else {
                    // A negative return from startDiscovery means the scan did not start.
                    int startScan = bravitecBTHandler.startDiscovery();
                    if (startScan < 0) {
                        Toast.makeText(_mainActivity, "Device scan FAILED!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(_mainActivity, "Device scan started...", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.fabSelect:
                manageFabAnim();
                // Spawn the selection dialog...
                if (noOfFoundBTDevices > 0) {
                    newFragment = new SelectBTNode();
                    SelectBTNode.ScanningComplete();
                    newFragment.show(getFragmentManager(), "list_of_devices");
                } else {
                    /* Can we have found a previously connected device ?   */
                    if ((newBDADDR.length() > 0) && (!newBDADDR.equals(EMPTY_BD_ADDR))) {
                        bravitecBTHandler.setSelectedAddress(newBDADDR);
                        Log.i(TAG, bravitecBTHandler.getSelectedAddress() + " selected...");
                        connectionBDADDR.setText(bravitecBTHandler.getSelectedAddress());
                        String connectAddress = "Connecting to " + bravitecBTHandler.getSelectedAddress();
                        Toast.makeText(_mainActivity, connectAddress, Toast.LENGTH_SHORT).show();
                        bravitecBTHandler.cancelDiscovery();
                        bravitecBTHandler.closeConnection();
                        BTApplication.setConnectionEstablished(false);
                        int resultFromConnect = bravitecBTHandler.startBTConnection(this);
                        if (resultFromConnect == 0) {
                            setSuccessfulConnection();
                        } else {
                            setUnsuccessfulConnection(true);
                        }
                    } else {
                        /* No BT devices connected yet...no MAC references...   */
                        Toast.makeText(_mainActivity, "No devices available!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.fabShare:
                manageFabAnim();
                /* The system picker chooses the files; a long press lists the app's own instead.   */
                intent=new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "Choose a file"), ACTIVITY_CHOOSE_FILE_CODE);
                break;
            case R.id.fabSave:
                manageFabAnim();
                // Now we launch an intent to pick the destination folder...
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SAVE_FILE_REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog, String selectedOptions, String valueEntered) {
        /* User touched the dialog's positive button.   */
        String BTData = selectedOptions + " " + valueEntered;

        // The scope's frame entry dialogs go to the current page to build a frame and are not sent
        // as commands. Without a page, only an error toast appears.
        if ((selectedOptions.equals(BTAX141100CANScope.extFrameEditStr)) || (selectedOptions.equals(BTAX141100CANScope.stdFrameEditStr))) {
            if (_currentFragment != null) {
                _currentFragment.onFrameEntered(selectedOptions, valueEntered);
            }
            else {
                Toast.makeText(_mainActivity, "ERROR!", Toast.LENGTH_LONG).show();
            }
        }
        else {
            /*
             * Just send some data on...
             */
            Toast.makeText(_mainActivity, selectedOptions, Toast.LENGTH_LONG).show();
            // Any other option is sent as the option string, one space and the entered value; for
            // example "X" with "5" sends "X 5".
            bravitecBTHandler.sendBTMessage(BTData);
            /* For the configuration code, we need to store about the sconf message...   */
            if (selectedOptions.equals(BTAX141100ConfigMode.sconfStr)) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor settingsEditor = settings.edit();
                settingsEditor.putString(CONFIGURATION_CODE, valueEntered);
                settingsEditor.apply();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(androidx.fragment.app.DialogFragment dialog) {
        // User touched the dialog's negative button
        Toast.makeText(_mainActivity, "Cancelled", Toast.LENGTH_LONG).show();
    }

    /**
     * Pages call this with a finished command string, which is shown as a toast and sent
     * unchanged.
     */
    @Override
    public void onCommand(String command) {
        /* Just send some data on...       */
        Toast.makeText(_mainActivity, command, Toast.LENGTH_LONG).show();
        bravitecBTHandler.sendBTMessage(command);
    }

    // Common function for text views only...
    void PrintDataToConsole(TextView tv, Spanned spannedData) {
        if (tv != null) {
            tv.append(spannedData);
            // Drop the oldest lines beyond MAX_LINE
            int txtLine = tv.getLineCount() - MAX_LINE;
            if (txtLine > 0) {
                CharSequence txtViewStr = tv.getText();
                int index = -1;
                for (int i=0; i<txtLine; i++) {
                    do {
                        index = index + 1;
                    }
                    while (((index < txtViewStr.length())) && (txtViewStr.charAt(index) != '\n'));
                }
                if (index < txtViewStr.length()) {
                    Editable edit_text = tv.getEditableText();
                    edit_text.delete(0, index + 1);
                }
                else {
                    tv.setText("");
                }
            }

        } else {
            Log.e(TAG, "PrintDataToConsole FAILED: " + spannedData.toString());
        }
    }

    /**
     * Same trimming as PrintDataToConsole, but it keeps MAX_SCOPE_LINE (40) lines. A null view is
     * passed over without a log entry.
     */
    void PrintDataToCANScope(TextView tv, String scopeStr) {
        if (tv != null) {
            tv.append(scopeStr);
            // Drop the oldest lines beyond MAX_SCOPE_LINE
            int txtLine = tv.getLineCount() - MAX_SCOPE_LINE;
            if (txtLine > 0) {
                CharSequence txtViewStr = tv.getText();
                int index = -1;
                for (int i=0; i<txtLine; i++) {
                    do {
                        index = index + 1;
                    }
                    while (((index < txtViewStr.length())) && (txtViewStr.charAt(index) != '\n'));
                }
                if (index < txtViewStr.length()) {
                    Editable edit_text = tv.getEditableText();
                    edit_text.delete(0, index + 1);
                }
                else {
                    tv.setText("");
                }
            }

        }
    }


    /**
     * The file is offered as a content URI from FileProvider, whose authority string must match
     * the provider declared for this app. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read
     * it.
     */
    public void shareConfigurationFile() {
        if (_mainActivity.getBravitecConfigFile() == null) {
            Toast.makeText(_mainActivity, "No File was Selected...", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/xml");
        intentShare.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file is shared as a content: URI that the chosen app may read, typed as XML.
        intentShare.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(_mainActivity,
                "com.bravitec.can2btconfiguration.files", _mainActivity.getBravitecConfigFile()));

        startActivity(Intent.createChooser(intentShare, "Share Configuration Via..."));
    }


    /**
     * Returns false at the first permission not granted. A null context or a null array counts as
     * all granted, and so does an empty array.
     */
    public static boolean hasPermissions(MainActivity context, String... PERMISSIONS) {
        if (context != null && PERMISSIONS != null) {
            for (String permission: PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}

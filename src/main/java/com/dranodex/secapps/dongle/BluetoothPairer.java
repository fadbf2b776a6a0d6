/*
 * Finds Bluetooth devices by a name keyword, either among bonded devices or through a discovery
 * scan, and reports scan outcomes to one ResultListener as the PAIR_ result codes. startDiscovery
 * records the keyword, clears the found list, registers one receiver for found and finished
 * broadcasts, and starts a thread that ends the scan after 20 seconds. The receiver's match
 * handling, the finished broadcast and that thread all race to end the scan, and the synchronized
 * endDiscovery lets only the first of them report. Bonds are created and removed by calling
 * BluetoothDevice methods through reflection. restartAdapter turns the adapter off and on again,
 * reporting each stage.
 */
package com.dranodex.secapps.dongle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dranodex.secapps.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class BluetoothPairer {

	// ===============================================================
	// Attributes
	// ===============================================================
	private static final String TAG = "b";
	/**
	 * Set by startDiscovery before the receiver is registered. The receiver reads it for every
	 * found device.
	 */
	private static String	deviceNameFilter;

	/**
	 * Set true in the static block and changed nowhere else here, so the first matching scan
	 * result ends discovery at once.
	 */
	private static boolean	stopOnMatch;
	
	private static Context			context = null;
	/**
	 * volatile because the timeout thread polls it while the receiver and endDiscovery change it
	 * on other threads.
	 */
	private static volatile boolean	discovering = false;
	private static ResultListener	listener = null;
	/**
	 * Null until the first startDiscovery, so pairFoundDevices and getFoundAddress need a
	 * discovery first.
	 */
	private static ArrayList<BluetoothDevice>	foundDevices = null;
	/**
	 * The timeout thread compares itself with this field and quits once a newer startDiscovery has
	 * replaced it.
	 */
	private static volatile Thread	discoveryThread = null;
	
	private static BluetoothAdapter adapter;
	private static boolean connecting = false;
	
	// ===============================================================
	// Result Codes
	// ===============================================================
	public static final int PAIR_FAIL_FOUND_MULTIP = 1;
	public static final int PAIR_CREATE_BOND = 0;
	public static final int PAIR_FAIL_FOUND_NONE = 2;
	public static final int PAIR_SUCCESS = 3;
	public static final int PAIR_FAIL = 4;
	public static final int PAIR_DISABLE_BLUETOOTH = 100;
		
	// ===============================================================
	// Initialization
	// ===============================================================
	static {
		stopOnMatch = true;
	}

	// ===============================================================
	// Functions
	// ===============================================================

	/**
	 * Gets the BluetoothAdapter associated with the device.
	 * @return BluetoothAdapter
	 */
	public static BluetoothAdapter getAdapter() {
		return (BluetoothAdapter.getDefaultAdapter());
	}
	
	/**
	 * Checks if bonded device is exists
	 * @param pDeviceNameFilter Filtering keyword as starting or containing sub-string(including regular-expressions)
	 * @param pOptAddress Optional Filtering device's address
	 * @param pOptName Optional Filtering device's name
	 * @return BluetoothDevice, null otherwise
	 */
	public static BluetoothDevice findBondedDevice(String pDeviceNameFilter, String pOptAddress, String pOptName) {
		BluetoothDevice	bluetoothdevice;

	   	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	// A missing or disabled adapter yields null without looking at bonded devices.
    	if (bluetoothAdapter!=null && bluetoothAdapter.isEnabled()) {
    		Set<BluetoothDevice> pairedDevices = getAdapter().getBondedDevices();
    		if (pairedDevices.size() != 0) {
    			for (Iterator<BluetoothDevice> iter = pairedDevices.iterator(); iter.hasNext();) {
    				bluetoothdevice = iter.next();

    				// A null keyword matches nothing, even when an address and a name are given.
    				if( pDeviceNameFilter != null  ) 
    				{
    				    String name = bluetoothdevice.getName();
    				    String address = bluetoothdevice.getAddress();
    					Logger.log(TAG, "gettingParingDeviceAddress() NAME = " +  name + ", MAC = " +  address);
    					if (name == null)
    						continue;
    					
    					boolean isMatched;
    					// When both optional values are given, only an exact name and address
    					// match counts, and the keyword itself is not applied.
    					if (pOptAddress != null && pOptName != null) {
    					    if ( (true == name.equals(pOptName)) && (true == address.equals(pOptAddress)) )
    					    {    				    	
    				    		return (bluetoothdevice);
    				    	}    			    	  			
    				    	else {
    				    		continue;
    				    	}
    					}
    					
    					// SMT-M230 is matched as a sub-string, other models as a prefix pattern
    					if( true == pDeviceNameFilter.equals("SMT-M230") )
    					{
    				        isMatched = name.contains(pDeviceNameFilter);
    					}
    					else
    					{
    				        // The keyword acts as a regular expression that must match from the
    				        // first character of the name. For example, ABC accepts ABC-01 but not
    				        // X-ABC, and characters such as a dot act as regex syntax.
    				        isMatched = name.matches(pDeviceNameFilter + ".*");
    					}    						

    	    		    // --- 장치 모델명 체크 ---    				    
    	    		    if(true == isMatched)
    	    		    {   
    	    		    	// With no address only the name is checked, and the first match in the
    	    		    	// bonded set's iteration order is returned.
    	    		    	if (pOptAddress == null)
    	    		    	{
    				    		return (bluetoothdevice);
    	    		    	}
    	    		    	else
    	    		    	{
    	    		    		// --- 맥어드레스 체크 ---        				    		
        				    	if( true == address.equals(pOptAddress) )
        				    	{       		
        				    		return (bluetoothdevice);
        				    	}   	
        		    	}
                    };
				}
	    	}
    	}
		}
		return (null);
	}
	
	// ===============================================================
	// Methods
	// ===============================================================

    private static void createBond(BluetoothDevice btDevice) {
        try {
			// Looks up the public no-argument method by name at run time; any failure, including a
			// missing method, is only logged.
			Method mCreateBond = btDevice.getClass().getMethod("createBond", (Class[]) null);
			mCreateBond.invoke(btDevice, (Object[]) null);
		} catch (Exception pException) {
			Logger.logError(pException);
		}
    }
    
    public static void startDiscovery(Context pContext, final String pDeviceNameFilter, final ResultListener pListener) {		
    	try {
    		// A null context leaves all state, including the listener, unchanged.
    		if (pContext != null) {
    			listener = pListener;
    			
				// A scan already running has its receiver removed through the context it was
				// registered with, before the same receiver is registered again.
				if (discovering) {
					context.unregisterReceiver(receiver);
				}
				deviceNameFilter = pDeviceNameFilter;
		    	if (foundDevices != null)
					foundDevices.clear();
				else
		    		foundDevices = new ArrayList<BluetoothDevice>();
				context = pContext;
				// One receiver handles both actions, and onReceive tells them apart by the intent
				// action.
				context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
				context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

				// Set before the timeout thread starts, because that thread returns at once when
				// it sees discovering false.
				discovering = true;
				
				discoveryThread = new Thread() {
					@Override
					public void run() {
						onDiscoveryTimeout();
					}
				};
				discoveryThread.start();
				// The scan starts only after the receiver and timer are in place, so an early
				// result or finish broadcast is not lost.
				BluetoothAdapter.getDefaultAdapter().startDiscovery();
			}
    	}
    	catch (Exception pException) {
			Logger.logError(pException);			
		}
	}

    public static void restartAdapter(final ResultListener pListener) {
    	// Only an adapter that is fully on is disabled; any other state goes straight to the
    	// re-enable step.
    	if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
    		BluetoothAdapter.getDefaultAdapter().disable();
    	}
		listener = pListener;
    	// PAIR_DISABLE_BLUETOOTH is reported on the caller's thread. The background thread then
    	// reports PAIR_SUCCESS or PAIR_FAIL.
    	notifyResult(PAIR_DISABLE_BLUETOOTH);
    	new Thread() {
    		public void run() {
    			notifyResult(enableAndWait()? PAIR_SUCCESS : PAIR_FAIL);
    		};
    	}.start();
	}

	public static boolean hasBondedDevice(String pKeyword) {
		return (hasBondedDeviceAt(pKeyword, null));
	}
	
    public static boolean hasBondedDeviceAt(String pKeyword, String pTargetMacAddress) {
    	boolean bpaired =false;
    	// A non-null MAC must also match exactly, while a null one leaves the keyword as the only
    	// test.
    	if(findBondedDevice(pKeyword, pTargetMacAddress, null) != null)
    		bpaired = true;
    	return bpaired;
	}
    
    private static void notifyResult(int pResultCode) {
		if (listener!=null)
			listener.onStatus(pResultCode);
	}
    
	private static void removeBond(BluetoothDevice btDevice) {
		try {
			Method mRemoveBond = btDevice.getClass().getMethod("removeBond", (Class[]) null);
			mRemoveBond.invoke(btDevice, (Object[]) null);
		} catch (Exception pException) {
			Logger.logError(pException);
		}
	}

	public static void removePairing(String pKeyword) {
		BluetoothDevice	bluetoothdevice;
		Set<BluetoothDevice> pairedDevices = getAdapter().getBondedDevices();
		if (pairedDevices.size() != 0) {
			// Unlike findBondedDevice, this drops the bond of every matching bonded device, not
			// just the first.
			for (Iterator<BluetoothDevice> iter = pairedDevices.iterator(); iter.hasNext();) {
				bluetoothdevice = iter.next();

				if( pKeyword != null)
				{
					Logger.log("removePairingDevice() bluetoothdeviceTemp.getName() = " + bluetoothdevice.getName());
				    boolean isMatched = false;
				    String DeviceNames = bluetoothdevice.getName();
				    if(DeviceNames != null)
				    {
						if( true == pKeyword.equals("SMT-M230") )
						{
					        isMatched = DeviceNames.contains(pKeyword);
						}
						else
						{
					        isMatched = DeviceNames.matches(pKeyword + ".*");
						}    						
				    }
			    	if( true == isMatched )
			    		removeBond(bluetoothdevice);
				}
			}
		}		
	}	
	
	public static boolean enableAdapter() {
		// True means the enable request was accepted, not that the adapter is already on.
		return BluetoothAdapter.getDefaultAdapter().enable();
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = getAdapter();
		return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
	}
	
	/**
	 * Bonds every collected device. startDiscovery must have run first, or foundDevices is null.
	 */
	public static void pairFoundDevices() {
		if (foundDevices.size()>0) {
			for (Iterator<BluetoothDevice> i = foundDevices.iterator(); i.hasNext(); ) {
				createBond(i.next());
			}
		}
	}

	public static String getFoundAddress() {
		// Address of the first device collected, or null when the last scan found none.
		if (foundDevices.size()>0) {
			Iterator<BluetoothDevice> i = foundDevices.iterator();
			if ( i.hasNext() ) {
				return (i.next().getAddress());
			}
		}
		return (null);
	}
	
	// ===============================================================
	// Helpers
	// ===============================================================
	
    private static boolean enableAndWait() {
		try {
	    	// enable() is retried in a busy loop for up to 10 seconds until it returns true.
	    	long start = System.currentTimeMillis();
	    	boolean enabled = false;
	    	while (true) {
	    		if ( BluetoothAdapter.getDefaultAdapter().enable() ) {
	    			enabled = true;
	    			break;
	    		}
				if ( System.currentTimeMillis() - start > 10 * 1000 ) // Time-Out after 10 seconds
					break;
	    	}
	    	// The second 10 second window restarts its clock and polls for STATE_ON. Reaching that
	    	// state returns whether enable() was ever accepted, so the result is true only when
	    	// both steps succeeded.
	    	start = System.currentTimeMillis();
	    	while (true) {
	    		if ( BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON )
	    			return (enabled);
				if ( System.currentTimeMillis() - start > 10 * 1000 ) // Time-Out after 10 seconds
					return (false);
	    	}
		} catch (Exception pException) {
			Logger.logError(pException);
		}
		return (false);
	}
	
    /**
     * Ends the running discovery once: cancels it, unregisters the receiver and clears
     * discovering. False when the receiver or the timeout thread has ended it already.
     */
    private static synchronized boolean endDiscovery() {
		if (!discovering)
			return false;
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		context.unregisterReceiver(receiver);
		discovering = false;
		return true;
    }

    private static void onDiscoveryTimeout() {
		try {
	    	// Busy-waits up to 20 seconds, returning early once the scan has ended or a newer
	    	// startDiscovery has replaced this thread.
	    	long timeout = System.currentTimeMillis() + (20 * 1000); // 20 Seconds
			Logger.log("Start Thread.....");
	    	do {
		    	if (!discovering || discoveryThread != Thread.currentThread())
		    		return;
	    	} while (timeout >= System.currentTimeMillis());
	    	
	    	
			Logger.log("Thread Time-OUT !! m_arraylistbdTarget.size() = " + foundDevices.size());
			
	    	// Cancel !!!
	    	if (discoveryThread != Thread.currentThread() || !endDiscovery())
	    		return;
							
			// Result by count: one device gives PAIR_CREATE_BOND, two or more give
			// PAIR_FAIL_FOUND_MULTIP, and none gives PAIR_FAIL_FOUND_NONE.
			if (foundDevices.size() == 1) { // CreateBond 
				notifyResult(PAIR_CREATE_BOND);
			} else if (foundDevices.size() >= 2) {// 2개 이상의 BT 장치가 발견되었다.
				notifyResult(PAIR_FAIL_FOUND_MULTIP);
			} else {
				notifyResult(PAIR_FAIL_FOUND_NONE);
			}
		} catch (Exception pException) {
			Logger.logError(pException);
		}
    }

	// ===============================================================
	// Listeners
	// ===============================================================
	
	public static interface ResultListener {
		void onStatus(final int pStatus);
	}

	// ===============================================================
	// Broadcast Receivers
	// ===============================================================
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		
		public void onReceive(Context pContext, Intent intent) {
			String action = intent.getAction();
			try {
		        if(action.equals(BluetoothDevice.ACTION_FOUND)) {
	        		BluetoothDevice bluetoothdevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		        	// Devices already bonded are ignored, so only new candidates are collected.
		        	if (bluetoothdevice.getBondState()==BluetoothDevice.BOND_BONDED)
		        		return;
		        	
		        	String bluedevicename = bluetoothdevice.getName();
		        	Logger.log("Found Device getName[" + bluedevicename +"]");
		        	Logger.log("Found Device getAddress[" + bluetoothdevice.getAddress()+"]");
		        	Logger.log("m_arraylistbdTarget.size() = " + foundDevices.size());
		            
		        	// Results with no name cannot be matched against the keyword and are dropped.
		        	if (bluedevicename==null) 
				        return;

	        		if( foundDevices.size() > 0 )
		            {
		        		for( BluetoothDevice bluetoothdeviceTemp : foundDevices )
		            	{
		    				Logger.log("FOR{ bluetoothdeviceTemp.getName() }  = " + bluetoothdeviceTemp.getName());
		    				Logger.log("FOR{ bluetoothdeviceTemp.getAddress() }  = " + bluetoothdeviceTemp.getAddress());
		            		
		            		if( true != bluetoothdeviceTemp.getAddress().equals(bluetoothdevice.getAddress()))
			            	{		     
				            	String	deviceName = bluetoothdevice.getName();
				            	boolean isMatched = false;
				            	if (deviceName != null) 
				            	{
									if( true == deviceNameFilter.equals("SMT-M230") )
									{
								        isMatched = deviceName.contains(deviceNameFilter);
									}
									else
									{
								        isMatched = deviceName.matches(deviceNameFilter + ".*");
									}    						
				        	    }
				            	
				        		if (true == isMatched) 
				        		{
				                    foundDevices.add(bluetoothdevice);
				                }
				        	}          	
		            	}				                    
		            }
					else
					{
		            	String	deviceName = bluetoothdevice.getName();
		            	boolean isMatched = false;
		            	if (deviceName != null) 
		            	{
							if( true == deviceNameFilter.equals("SMT-M230") )
							{
						        isMatched = deviceName.contains(deviceNameFilter);
							}
							else
							{
						        isMatched = deviceName.matches(deviceNameFilter + ".*");
							}    						
		        	    }
		            	
		        		if (true == isMatched) 
		        		{
		                    foundDevices.add(bluetoothdevice);
			                // The first match ends the scan and reports PAIR_CREATE_BOND. If the
			                // timeout or the finished broadcast ended it first, this returns
			                // without reporting.
			                if (stopOnMatch) {
								if (!endDiscovery())
									return;

								notifyResult(PAIR_CREATE_BOND);
			                }
			        	}          	
					}
		        }
		        else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					// Returns without reporting when a match or the timeout has already ended the
					// scan.
					if (!endDiscovery())
						return;
					try {
						// With discovering now false, the timeout thread leaves its loop and its
						// own endDiscovery fails, so this join returns soon and the thread cannot
						// report as well.
						discoveryThread.join();
					} catch (InterruptedException e) {
						Logger.logError(e);
					}
					
					// Same count-to-code mapping as the timeout path.
					if (foundDevices.size() == 1) { // CreateBond 
						notifyResult(PAIR_CREATE_BOND);
					} else if (foundDevices.size() >= 2) {// 2개 이상의 BT 장치가 발견되었다.
						notifyResult(PAIR_FAIL_FOUND_MULTIP);
					} else {
						notifyResult(PAIR_FAIL_FOUND_NONE);
					}
		        }
			} catch (Exception pException) {
				Logger.logError(pException);
				// Any failure ends the scan directly, without endDiscovery, and reports PAIR_FAIL.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				context.unregisterReceiver(receiver);
				discovering = false;
				try {
					discoveryThread.join();
				} catch (InterruptedException e) {
					Logger.logError(e);
				}
				notifyResult(PAIR_FAIL);
			}
		}
	};
	
}

// END-OF-FILE

/*
 * Runs as a started Android service that watches for Estimote beacons with one fixed proximity
 * UUID and opens the OfertaEstimote screen when the device enters their range. onStartCommand
 * builds the region and BeaconManager, registers the entry listener and then connects. Monitoring
 * starts only in the connect callback, and onDestroy disconnects the same manager.
 */
package com.galbelor.estimote;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EstimoteService extends IntentService {
	
	private static final String ESTIMOTE_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
	private BeaconManager beaconManager;
	private Region region;
	
    public EstimoteService() {
        super("EstimoteService");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

       	Log.d("ESTIMOTE","Estimote Service starting");
       	// Null major and minor match every beacon with this UUID. Each start command replaces the
       	// region and manager held in the fields.
       	this.region = new Region("regionId", ESTIMOTE_PROXIMITY_UUID, null, null);
        this.beaconManager = new BeaconManager(this);

        // Background scans last one second with no wait between them
        beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);

        // Action when entering range of beacon
        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
            	Intent i = new Intent(getBaseContext(), OfertaEstimote.class);
                // A service has no activity task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
            }

            @Override
            public void onExitedRegion(Region region) {
            	
            }
        });
       
        // Start and connect
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                try {
                    // Monitoring can start only after the manager's service is bound. If it fails,
                    // the error is only logged and no entry events arrive.
                    beaconManager.startMonitoring(region);
                } catch (RemoteException e) {
                	Log.d("ESTIMOTE","Error while starting monitoring");
                }
            }
        });
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	Log.d("ESTIMOTE", "EstimoteService started");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
           
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stop, release
     */
    @Override
    public void onDestroy() {
        Log.d("ESTIMOTE", "EstimoteService stopped");
        // Depends on onStartCommand having created beaconManager before the service is destroyed.
        beaconManager.disconnect();
        super.onDestroy();
    }
}

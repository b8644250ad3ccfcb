/*
 * Hosts the bottom-navigation dashboard and, at start-up, requests the runtime permissions and
 * location setting the app asks for. onCreate wires the navigation controller and asks for any of
 * four location and storage permissions not yet granted. Above API level M it also asks Play
 * services whether high-accuracy location is on. The answers come back through
 * onRequestPermissionsResult and onActivityResult. When the user refuses, these show a
 * non-cancelable dialog that finishes the activity. The class also holds the shared log tag and a
 * helper that turns a peer status code into a label.
 */
package com.cyvinix.sharefile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends AppCompatActivity {

   /**
    * Shared log tag; the transfer service and the Wi-Fi Direct receiver also log under it.
    */
   public static final String TAG = "ShareDroid";
   /**
    * PERMISSION_REQUEST_CODE matches the permission request made in onCreate, and
    * REQUEST_CHECK_SETTINGS matches the location-settings resolution started there. Each callback
    * uses its code to tell its own results from others.
    */
   private static final int PERMISSION_REQUEST_CODE  = 777;
   private static final int REQUEST_CHECK_SETTINGS = 707;

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      switch (requestCode) {
         case PERMISSION_REQUEST_CODE:
            // A single denied permission is enough to show the dialog, and one dialog is built for
            // each denied entry; for example, two denials show two dialogs. Each dialog's only
            // button closes the activity. setCancelable(false) stops back presses and outside taps
            // from dismissing it, so the user must press that button.
            for (int grantResult : grantResults) {
               if (grantResult == PackageManager.PERMISSION_DENIED) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this, R.style.Theme_MaterialComponents_Light_Dialog_Alert_Bridge);
                  builder.setTitle("Permission Required!");
                  builder.setMessage("This App cannot function properly without allowing required permissions.\nPlease Try Again!");

                  builder.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                        FirstActivity.this.finish();
                     }
                  });

                  AlertDialog alert = builder.create();
                  alert.setCancelable(false);
                  alert.show();

               }
            }
         default:
            break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);

      switch (requestCode) {
         case REQUEST_CHECK_SETTINGS:
            // RESULT_OK means the user accepted the settings dialog started from onCreate, so
            // nothing more is needed here.
            if (resultCode == RESULT_OK) {

               Log.d(TAG, "User allowed to turn on GPS.");

            } else if (resultCode == RESULT_CANCELED) {

               // Declining to turn location on gets the same kind of finishing dialog as a denied
               // permission.
               Log.d(TAG, "User denies to turn on GPS");

               AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert_Bridge);
                  builder.setTitle("GPS Permission Required!");
                  builder.setMessage("We always ask only for essential permissions. This app cannot function properly without GPS location ON.\nPlease try again!");

                  builder.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                        FirstActivity.this.finish();
                     }
                  });

                  AlertDialog alert = builder.create();
                  alert.setCancelable(false);
                  alert.show();

            } break;

         default:
            break;
      }
   }

   /**
    * Maps the five WifiP2pDevice status constants to labels for display and logs. Any other value,
    * such as -1, yields "Unknown".
    */
   public static String getDeviceStatus(int deviceStatus) {
      Log.d(FirstActivity.TAG, "Peer status :" + deviceStatus);
      switch (deviceStatus) {
         case WifiP2pDevice.AVAILABLE:
            return "Available";
         case WifiP2pDevice.INVITED:
            return "Invited";
         case WifiP2pDevice.CONNECTED:
            return "Connected";
         case WifiP2pDevice.FAILED:
            return "Failed";
         case WifiP2pDevice.UNAVAILABLE:
            return "Unavailable";
         default:
            return "Unknown";
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_dashboard);
      BottomNavigationView navView = findViewById(R.id.nav_view);

      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));

      // The three ids are top-level destinations, so the action bar shows no up arrow on them. The
      // bottom navigation view switches among them through the same controller.
      AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(R.id.navigation_dashboard,R.id.navigation_home,R.id.navigation_settings).build();
      NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
      NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
      NavigationUI.setupWithNavController(navView, navController);

      String[] neededPermissions = {
          android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.Manifest.permission.ACCESS_COARSE_LOCATION,
          android.Manifest.permission.READ_EXTERNAL_STORAGE,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
      };

      // Only permissions not yet granted are requested. When all four are already granted, no
      // request is made and onRequestPermissionsResult is not called from here.
      List<String> permissionsNeeded = new ArrayList<String>();
      for(int i=0;i<neededPermissions.length;i++){
         if(ActivityCompat.checkSelfPermission(this, neededPermissions[i])!= PackageManager.PERMISSION_GRANTED){
            permissionsNeeded.add(neededPermissions[i]);
         }
      }
      if(!permissionsNeeded.isEmpty()){
         ActivityCompat.requestPermissions(this,permissionsNeeded.toArray(new String[permissionsNeeded.size()]),PERMISSION_REQUEST_CODE);
      }


      // The settings check runs only above API level M, so on M and older releases the location
      // setting is not checked here.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
         LocationRequest locationRequest = LocationRequest.create();
         locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
         LocationSettingsRequest.Builder builder =
             new LocationSettingsRequest.Builder()
                 .addLocationRequest(locationRequest);

         builder.setAlwaysShow(true); //this is the key ingredient

         // Check whether location settings are satisfied
         Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
         // The check is asynchronous, so this listener runs after onCreate has returned.
         result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
               try {
                  // getResult rethrows a failed check as ApiException, and the catch below sorts
                  // it by status code.
                  task.getResult(ApiException.class);
                  // All location settings are satisfied. The client can initialize location requests here.

                  Log.d(TAG, "GPS is already Enabled!");

               } catch (ApiException exception) {
                  // Only RESOLUTION_REQUIRED is handled. Any other status code leaves the location
                  // setting as it is and shows no message.
                  switch (exception.getStatusCode()) {
                     case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        try {
                           // Cast to a resolvable exception.
                           ResolvableApiException resolvable = (ResolvableApiException) exception;
                           // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                           resolvable.startResolutionForResult(FirstActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                           // Ignore the error.
                        } catch (ClassCastException e) {
                           // Ignore, should be an impossible error.
                        }
                        break;
                  }
               }
            }
         });
      }
   }
}

/*
 * Collects device, network and serving-cell details and keeps them in the private DeviceInfo
 * preferences. getInfo writes a full profile once, marked by the id key, then rewrites the Android
 * version and operator fields whenever they differ from the stored ones. getMyList and
 * updateMyList move the user's chosen task names between the preferences and TaskContent.MyITEMS,
 * optionally queuing a sync job, while getInstalledTask records which task packages are installed.
 * getCellID picks the strongest registered cell into cell_id, tac and rsrp and logs every readable
 * cell into the shared static cellIDMap, which it then sorts newest first and trims.
 */
package net.syvitor.milab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class GetDeviceInfo {

    /**
     * Results of the last getCellID call: identity, area code and signal in dBm of the chosen
     * registered cell, all 0 when none was found.
     */
    int cell_id=0;
    int tac=0;
    int rsrp=0;

    /**
     * Has no year and whole seconds only; CellIDInfo parses this output back, so sort dates are
     * this coarse.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Static, so every GetDeviceInfo instance adds to and sorts the same history of seen cells.
     */
    static CellIDMap cellIDMap = new CellIDMap();

    private final PackageManager packageManager;
    private final TelephonyManager telephonyManager;
    private final SharedPreferences sharedPreferences;
    /**
     * One editor is shared by all methods, so edits staged by one are written by whichever commit
     * or apply runs next.
     */
    private final SharedPreferences.Editor editor;
    private final Context thisContext;

    private String imei, model, chipset;
    private String androidVer;
    private Integer sdkVer;
    private String country, operator;
    private Integer mcc, mnc;

    GetDeviceInfo(Context context){
        thisContext = context;
        telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        packageManager = context.getPackageManager();
        sharedPreferences = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    void getInfo(){
        // The id key marks a stored profile; it is written as an empty string on the first run, so
        // later calls skip this block.
        if(!sharedPreferences.contains("id")){
            getDeviceConfig();
            checkOperatorInfo();
            checkAndroidVersion();
            editor.putString("id", "");
            editor.putString("server", "");
            editor.putString("imei", imei);
            editor.putString("model", model);
            editor.putString("chip", chipset);
            editor.putString("android", androidVer);
            editor.putInt("sdk", sdkVer);
            editor.putString("country", country);
            editor.putString("operator", operator);
            editor.putInt("mcc", mcc);
            editor.putInt("mnc", mnc);
        }
        // Both checks read the stored preferences, not the pending edits, so on the first run they
        // report a mismatch and restage the same fresh values before the commit.
        if(!checkAndroidVersion()){
            editor.putInt("sdk",sdkVer);
            editor.putString("android",androidVer);
        }
        if(!checkOperatorInfo()){
            editor.putString("country", country);
            editor.putString("operator", operator);
            editor.putInt("mcc", mcc);
            editor.putInt("mnc", mnc);
        }
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    void getMyList(){
        // A null set means nothing was ever saved, in which case MyITEMS is left untouched.
        Set<String> myList = sharedPreferences.getStringSet("MyList", null);
        if (myList != null) {
            TaskContent.MyITEMS.clear();
            for (String name : myList) {
                // Saved names with no matching task in ITEMS are dropped.
                int index = TaskContent.itemInList(name, TaskContent.ITEMS);
                if (index != -1) {
                    TaskContent.MyITEMS.add(TaskContent.ITEMS.get(index));
                }
            }
            Collections.sort(TaskContent.MyITEMS);
        }
    }

    void updateMyList(boolean updateServer){
        // A set, so duplicate names collapse and order is lost; apply then writes asynchronously.
        Set<String> myList = new HashSet<>();
        for (TaskContent.TaskItem item : TaskContent.MyITEMS) {
            myList.add(item.name);
        }
        editor.putStringSet("MyList", myList);
        editor.apply();

        // Syncs only for a user other than guest and only when asked; the job waits for a
        // connected network. The list travels as Set.toString, so names a and b become "[a, b]" in
        // set order.
        if(!(StatusVariable.username.equals("guest")) && updateServer) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setTriggerContentMaxDelay(1, TimeUnit.HOURS)
                    .build();
            Data.Builder data = new Data.Builder();
            data.putString("user", StatusVariable.username);
            data.putString("list", myList.toString());
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncUserData.class).setConstraints(constraints).setInputData(data.build()).build();
            WorkManager.getInstance(thisContext).enqueue(request);
        }
    }

    void getInstalledTask(){
        boolean updated=false;
        for (TaskContent.TaskItem item : TaskContent.ITEMS){
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // skips the add; the catch only logs it.
                packageManager.getPackageInfo(item.applicationid, 0);
                // Names are only ever added here, never removed, so an uninstalled task stays
                // listed.
                if(!TaskContent.InstalledTask.contains(item.name)){
                    TaskContent.InstalledTask.add(item.name);
                    updated = true;
                }
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }
        // Broadcasts only when a new name was added, so listeners are not woken for an unchanged
        // set.
        if(updated) {
            Intent intent = new Intent("MILab.Status.Package");
            thisContext.sendBroadcast(intent);
        }
    }

    void getCellID(){
        try {
            // Reset first so a failed or empty scan leaves 0 rather than the previous cell.
            cell_id = 0;
            tac = 0;
            rsrp = 0;
            if (telephonyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                if (cellInfos != null && !cellInfos.isEmpty()) {
                    for (int i = 0; i < cellInfos.size(); ++i) {
                        // These locals shadow the fields; this.rsrp below is the best signal
                        // chosen so far.
                        int id = 0, code = 0, rsrp = 0;
                        boolean get = false;
                        CellInfo info = cellInfos.get(i);
                        if(info instanceof CellInfoLte){
                            CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                            CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
                            // The area code is the TAC for LTE, the LAC for GSM and WCDMA and the
                            // network ID for CDMA; the signal is getDbm in every case.
                            id = identityLte.getCi();
                            code = identityLte.getTac();
                            rsrp = lte.getDbm();
                            get = true;
                        }else if(info instanceof CellInfoGsm){
                            CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                            CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
                            id = identityGsm.getCid();
                            code = identityGsm.getLac();
                            rsrp = gsm.getDbm();
                            get = true;
                        }else if(info instanceof CellInfoCdma){
                            CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                            CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
                            id = identityCdma.getBasestationId();
                            code = identityCdma.getNetworkId();
                            rsrp = cdma.getDbm();
                            get = true;
                        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma){
                            CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                            CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                            id = identityWcdma.getCid();
                            code = identityWcdma.getLac();
                            rsrp = wcdma.getDbm();
                            get = true;
                        }
                        // Integer.MAX_VALUE is the platform's value for an unavailable identity,
                        // so such cells are skipped entirely.
                        if (get && id != Integer.MAX_VALUE) {
                            // The first registered cell is always taken and later ones replace it
                            // only with a stronger signal, e.g. registered cells at -95 and -80
                            // dBm give -80; unregistered cells are never chosen.
                            if (info.isRegistered() && (cell_id == 0 || rsrp > this.rsrp)) {
                                cell_id = id;
                                tac = code;
                                this.rsrp = rsrp;
                            }
                            // Every readable cell, registered or not, is recorded; a repeated id
                            // replaces its earlier entry.
                            cellIDMap.put(id, new CellIDInfo(rsrp, dateFormat.format(System.currentTimeMillis())));
                        }
                    }
                }
            }
            // Runs even when nothing was scanned, re-sorting the existing history.
            cellIDMap.sortMap();
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    private void getDeviceConfig(){
        model = Build.DEVICE;
        chipset = Build.HARDWARE+"_"+Build.BOARD;
        try {
            // getImei exists from O on, older versions use getDeviceId. On SecurityException imei
            // stays null, and putString with null removes the key instead of storing a value.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                imei = telephonyManager.getImei();
            }else {
                imei = telephonyManager.getDeviceId();
            }
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Also refreshes androidVer and sdkVer, which getInfo relies on before writing them; returns
     * true only when a profile exists and its stored sdk equals the running one.
     */
    private boolean checkAndroidVersion(){

        androidVer = Build.VERSION.RELEASE;
        sdkVer = Build.VERSION.SDK_INT;

        //If the version does not match up, use the newer version.
        return sharedPreferences.contains("id") && sdkVer == sharedPreferences.getInt("sdk",0);
    }

    private boolean checkOperatorInfo(){
        // Uppercased with the default locale.
        country = telephonyManager.getNetworkCountryIso().toUpperCase();
        operator = telephonyManager.getNetworkOperatorName();

        // The operator string is a three-digit MCC followed by the MNC: "46001" gives mcc 460 and
        // mnc 1, since the leading zero is lost; an empty string gives 0 and 0.
        String operatorStr = telephonyManager.getNetworkOperator();
        if(!operatorStr.equals("")) {
            mcc = Integer.valueOf(operatorStr.substring(0, 3));
            mnc = Integer.valueOf(operatorStr.substring(3));
        }else{
            mcc = 0;
            mnc = 0;
        }

        // Without a stored profile both stay false, so the method reports a mismatch.
        boolean mcc_match=false, mnc_match=false;
        if(sharedPreferences.contains("id")) {
            mcc_match = mcc == sharedPreferences.getInt("mcc", 0);
            mnc_match = mnc == sharedPreferences.getInt("mnc", 0);
        }
        return (mcc_match&&mnc_match);
    }



    /**
     * One sighting of a cell: signal in dBm, the formatted time and that time parsed back into a
     * Date for sorting; date stays null if parsing fails.
     */
    static class CellIDInfo{
        int rsrp;
        String timestamp;
        Date date;

        CellIDInfo(int rsrp, String timestamp){
            this.rsrp = rsrp;
            this.timestamp = timestamp;
            try {
                this.date = dateFormat.parse(timestamp);
            }catch (ParseException e){
                e.printStackTrace();
            }
        }

        @Override
        public String toString(){
            return "["+rsrp+", "+timestamp+"]";
        }
    }

    /**
     * Cell history keyed by cell id; insertion order doubles as the sorted order after sortMap.
     */
    static class CellIDMap extends LinkedHashMap<Integer, CellIDInfo>{
        void sortMap(){
            List<Map.Entry<Integer, CellIDInfo>> idList = new ArrayList<>(this.entrySet());
            // Newest date first; on equal dates, common when one scan falls in the same second,
            // the stronger signal comes first, e.g. -80 before -95.
            Collections.sort(idList, new Comparator<Map.Entry<Integer, CellIDInfo>>() {
                @Override
                public int compare(Map.Entry<Integer, CellIDInfo> o1, Map.Entry<Integer, CellIDInfo> o2) {
                    if(o2.getValue().date.compareTo(o1.getValue().date) == 0){
                        return o2.getValue().rsrp - o1.getValue().rsrp;
                    }else{
                        return (o2.getValue().date.compareTo(o1.getValue().date));
                    }
                }
            });
            // Cleared and refilled because a LinkedHashMap keeps insertion order, which then
            // matches the sorted list.
            super.clear();
            for(Map.Entry<Integer, CellIDInfo> entry: idList){
                // The size is checked before each put, so entries are added while the size is 0 to
                // 30, keeping the newest 31.
                if(super.size() <= 30){
                    super.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

}

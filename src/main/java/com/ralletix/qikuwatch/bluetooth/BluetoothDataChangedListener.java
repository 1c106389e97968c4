/*
 * Callbacks the manager fans out to: the battery grade, sport and heart-rate frames, and commands
 * the reader does not handle itself.
 */
package com.ralletix.qikuwatch.bluetooth;

public interface BluetoothDataChangedListener {
    
    public void onDataChanged(int cmd, byte[] data);
    
    public void onSportChanged(int cmd, byte[] data);
    
    @Deprecated
    public void onAckChanged(int ngb);
    
    public void onBatteryPowerChanged(int powerGrade); // 电池电量值
}

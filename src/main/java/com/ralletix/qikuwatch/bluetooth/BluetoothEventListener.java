/*
 * Receives connection-state codes, delayed-reconnect notices and bond changes, each delivered from
 * a copy of the manager's listener list.
 */
package com.ralletix.qikuwatch.bluetooth;

public interface BluetoothEventListener {
    
    public void onBluetoothConnectEvent(int status);
    /**
     * @param fromCmd
     * @param UntilDelaySeconds 以秒为单位
     */
    public void onReconnectAfterDelayClosed(int fromCmd,int UntilDelaySeconds);
    
    public void onBluetoothBondEvent(boolean bonded, String address);
}

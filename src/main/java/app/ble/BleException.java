/*
 * Checked exception that carries the BleResult explaining why a device operation was refused.
 */
package app.ble;

/**
 * 蓝牙异常
 */
class BleException extends Exception{

    protected final BleResult result;

    public BleException(BleResult result) {
        this.result = result;
    }

}

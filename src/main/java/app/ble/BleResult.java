/*
 * Outcome codes that BleManager methods return and BleException carries; only Ok means a request
 * was accepted.
 */
package app.ble;

/**
 * 蓝牙操作返回值
 */
enum BleResult {
    BluetoothAdapterResultOk,                            //蓝牙模块操作成功
    BluetoothAdapterResultNotInit,                       //蓝牙模块未初始化
    BluetoothAdapterResultDeviceNotFound,                //蓝牙设备未找到
    /**
     * Raised both when BleManager has no connected entry and when a BleDevice has no GATT handle.
     */
    BluetoothAdapterResultDeviceNotConnected,            //蓝牙设备未连接
    BluetoothAdapterResultServiceNotFound,                //蓝牙设备Service未找到
    BluetoothAdapterResultCharacteristicsNotFound,        //蓝牙设备Characteristics未找到
    BluetoothAdapterResultCharacteristicsPropertyNotSupport, //蓝牙设备Characteristics不支持该属性
}

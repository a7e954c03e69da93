package pl.zendano.ledcontroller.model;

import java.io.Serializable;

/**
 * A known LED controller, stored under the column names below. connect marks the devices the
 * service keeps connected.
 */
public class DeviceInfoModel implements Serializable, PrimaryKeyAware {
    public static final String DEVICE_NAME = "deviceName";
    public static final String ADDRESS = "address";
    public static final String CONNECT = "connect";
    /**
     * The primary-key column comes first, followed by the model's own columns in the order
     * DatabaseDao reads them.
     */
    public static final String[] ALL_COLUMNS = {PrimaryKeyAware.ID, DEVICE_NAME, ADDRESS, CONNECT};
    private Long id;
    private String deviceName;
    private String address;
    private boolean connect;

    public DeviceInfoModel() {
    }

    public DeviceInfoModel(String deviceName, String address, boolean connect) {
        this.deviceName = deviceName;
        this.address = address;
        this.connect = connect;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }
}

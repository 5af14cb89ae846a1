/*
 * Kind 9 queries an OEM content provider through DeviceIdentifier2. It stores the trimmed serial
 * on the owner only when the serial is non-null and passes isValidSerial; otherwise serialNumber
 * keeps its old value. Other kinds do nothing.
 */
package de.telvito.tislog.mobile.tisdeviceidentifier;


/**
 * Tasks run on a thread of their own, by kind: 9 reads a Zebra device's serial number from its OEM info.
 */
public final class OemInfoTask implements Runnable {

    public final int kind;
    public final Object owner;

    public OemInfoTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9: {
                DeviceIdentifier2 identifier = (DeviceIdentifier2) owner;
                String serial = DeviceIdentifier2.queryOemValue(identifier.context, "content://oem_info/oem.zebra.secure/build_serial", "build_serial");
                if (serial != null && DeviceIdentifier2.isValidSerial(serial.trim())) {
                    identifier.serialNumber = serial.trim();
                }
                break;
            }
        }
    }
}

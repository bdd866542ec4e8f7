/*
 * Stand-in for a dosimeter within Bluetooth range of the phone. Through Robolectric's Bluetooth
 * shadows it advertises its name to the phone's running LE scans, takes the GATT connection the app
 * opens and answers as its firmware does: the device information service (firmware revision, serial
 * number, manufacturer) and the legacy service, whose one characteristic (0x2A21) takes a command
 * byte on a write and gives that command's answer on the reads that follow. The byte layouts are the
 * ones DrarirelBtProcessor parses; multi-byte numbers are little-endian, dates are day, month,
 * year - 2000, hour, minute, second. Hourly records go as firmware 0.19 and later hands them out:
 * First, then AckAndNext, which takes the records up to the acknowledged sequence number.
 * It also takes a firmware update over the air (OAD) as the app's OAD code drives it: the OAD service
 * with its identify and block characteristics (both notify) and a third the app counts on but does not
 * use. The 16-byte image header written on identify gives the image's length in 4-byte words (bytes 6
 * and 7) and its CRC (bytes 0 and 1); the dosimeter asks for each block by notifying its number on the
 * block characteristic and takes the block written back (its number, then 16 or 64 bytes). When the
 * whole image matches the header it restarts: the link drops, and it comes back advertising with the
 * version that the image holds as text after its header.
 * The same stand-in, named as a cradle is, is a cradle.
 */
package com.drarirel.drarirel.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Dosimeter extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID LEGACY = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("00002a21-0000-1000-8000-00805f9b34fb");
    private static final UUID OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID OAD_THIRD = UUID.fromString("f000ffc3-0451-4000-b000-000000000000");
    private static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The link's connection interval: the dosimeter sends one notification per interval. */
    private static final int CONNECTION_INTERVAL_MS = 20;

    private static final int TIME = 2, DEVICE_NAME = 3, RESULTS = 9, COMM_PARAMS = 18;
    private static final int RADIOLOGICAL_1 = 16, RADIOLOGICAL_2 = 17, RADIOLOGICAL_CUMULATIVE = 31;
    private static final int RESULTS_FIRST = 1, HOURLY = 2, STATUS_MORE_RECORDS = 0x0100;

    public final String address;
    public final String serial;
    public final String name;
    private String firmware;
    private final BluetoothDevice device;

    /** Raw counts as the firmware keeps them (the app multiplies by 0.0025). */
    public int doseRateRaw = 400;
    public int doseRaw = 2000;
    public int battery = 4000;
    private final List<byte[]> hourlyRecords = new ArrayList<>();
    private byte[] clock;
    private byte[] commParams = {0, 0, 0, 0, 0, (byte) 0x60, (byte) 0xEA};

    private BluetoothGattCallback app;
    private final Deque<byte[]> answers = new ArrayDeque<>();

    /** A dosimeter named as the app looks for (R.string.dosimeter_name plus the serial) at the address. */
    public Dosimeter(String namePrefix, String serial, String address, String firmware) {
        this.serial = serial;
        this.address = address;
        this.name = namePrefix + serial;
        this.firmware = firmware;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Sends one advertisement to every LE scan the phone is running; false when none is running. */
    public boolean advertise() {
        List<ScanCallback> scans = new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -55, 0));
        }
        return !scans.isEmpty();
    }

    /** Stores an hourly record (firmware 0.18 and later: 36 bytes) to be read by the app. */
    public void recordHour(int sequence, Calendar utcHour, int doseRaw, int doseRateRaw, int maxRateRaw) {
        byte[] r = new byte[36];
        r[0] = HOURLY;
        putInt(r, 2, sequence);
        putDate(r, 6, utcHour);
        putInt(r, 12, doseRaw);
        putInt(r, 16, doseRateRaw);
        putInt(r, 20, maxRateRaw);
        putShort(r, 24, battery);
        putShort(r, 30, 3600);
        putInt(r, 32, doseRaw);
        hourlyRecords.add(r);
    }

    /** Goes out of range: every open link drops. */
    public void leave() {
        for (BluetoothGatt gatt : connections()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public List<BluetoothGatt> connections() {
        return shadowOf(device).getBluetoothGatts();
    }

    // === GATT, the dosimeter's end of the link ===

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        app = link.getGattCallback();
        link.setGattCallback(this);

        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(text(FIRMWARE_REVISION, firmware));
        info.addCharacteristic(text(SERIAL_NUMBER, serial));
        info.addCharacteristic(text(MANUFACTURER, "Drarirel"));
        BluetoothGattService legacy = new BluetoothGattService(LEGACY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        legacy.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.addDiscoverableService(info);
        link.addDiscoverableService(legacy);
        link.addDiscoverableService(oadService(link));

        // The radio answers after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(address));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        if (OAD.equals(c.getService().getUuid())) {
            oadWrite(gatt, c);
            return;
        }
        if (COMMAND.equals(c.getUuid())) {
            command(c.getValue());
        }
        app.onCharacteristicWrite(gatt, c, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
        if (COMMAND.equals(c.getUuid())) {
            c.setValue(answers.isEmpty() ? new byte[0] : answers.poll());
        }
        app.onCharacteristicRead(gatt, c, c.getValue(), status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        app.onCharacteristicChanged(gatt, c, value);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        if (OAD_BLOCK.equals(d.getCharacteristic().getUuid())) {
            blockRequests = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
        }
        app.onDescriptorWrite(gatt, d, status);
    }

    // === Firmware update over the air ===

    /** The image of the last update that matched its header, as the dosimeter took it; null before one. */
    public byte[] image;
    /** Bytes of the update in progress taken so far. */
    public int received;
    private byte[] incoming;
    private int incomingCrc;
    private boolean blockRequests;

    private BluetoothGattService oadService(ShadowBluetoothGatt link) {
        BluetoothGattService oad = new BluetoothGattService(OAD, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{OAD_IDENTIFY, OAD_BLOCK, OAD_THIRD}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            oad.addCharacteristic(c);
            link.allowCharacteristicNotification(c);
        }
        return oad;
    }

    /** An identify write starts an update; a block write adds the block and asks for the next one. */
    private void oadWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        byte[] in = c.getValue();
        if (OAD_IDENTIFY.equals(c.getUuid()) && in.length == 16) {
            incoming = new byte[((in[6] & 0xff) | (in[7] & 0xff) << 8) * 4];
            incomingCrc = (in[0] & 0xff) | (in[1] & 0xff) << 8;
            received = 0;
            requestBlock(gatt, c.getService(), 0);
        } else if (OAD_BLOCK.equals(c.getUuid()) && incoming != null && in.length > 2) {
            int block = (in[0] & 0xff) | (in[1] & 0xff) << 8;
            int size = in.length - 2;
            if (block * size == received && received + size <= incoming.length) {
                System.arraycopy(in, 2, incoming, received, size);
                received += size;
                if (received < incoming.length) {
                    requestBlock(gatt, c.getService(), block + 1);
                } else if (crc(incoming) == incomingCrc) {
                    image = incoming;
                    incoming = null;
                    // The new image starts: the link drops, then it advertises with the image's version.
                    Handler radio = new Handler(Looper.getMainLooper());
                    radio.postDelayed(() -> {
                        firmware = versionOf(image);
                        leave();
                    }, 200);
                    radio.postDelayed(this::advertise, 1000);
                }
            }
        }
        // The radio confirms the write after writeCharacteristic has returned.
        BluetoothGattCallback to = app;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shadowOf(gatt).isConnected()) to.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private void requestBlock(BluetoothGatt gatt, BluetoothGattService oad, int block) {
        BluetoothGattCharacteristic c = oad.getCharacteristic(OAD_BLOCK);
        byte[] number = {(byte) block, (byte) (block >> 8)};
        BluetoothGattCallback to = app;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (blockRequests && shadowOf(gatt).isConnected()) {
                c.setValue(number);
                to.onCharacteristicChanged(gatt, c, number);
            }
        }, CONNECTION_INTERVAL_MS);
    }

    /** CRC-16 (polynomial 0x1021) over the image after its 4 CRC bytes, then two zero bytes. */
    private static int crc(byte[] image) {
        int crc = 0;
        for (int i = 4; i < image.length + 2; i++) {
            int b = i < image.length ? image[i] & 0xff : 0;
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x8000) != 0;
                crc = (crc << 1 | (b >> bit & 1)) & 0xffff;
                if (top) crc ^= 0x1021;
            }
        }
        return crc;
    }

    /** The version text that follows the 16-byte header. */
    private static String versionOf(byte[] image) {
        int end = 16;
        while (end < image.length && image[end] > ' ' && image[end] < 0x7f) end++;
        return new String(image, 16, end - 16, StandardCharsets.US_ASCII);
    }

    // === Firmware ===

    private void command(byte[] in) {
        int type = in[0];
        answers.clear();
        switch (type) {
            case TIME:
                if (in.length > 6) {
                    clock = new byte[]{in[1], in[2], in[3], in[4], in[5], 0};
                }
                answers.add(clock != null ? clock : date(now()));
                break;
            case DEVICE_NAME:
                answers.add(name.getBytes(StandardCharsets.UTF_8));
                break;
            case COMM_PARAMS:
                if (in.length > 1) {
                    commParams = java.util.Arrays.copyOfRange(in, 1, in.length);
                }
                answers.add(commParams);
                break;
            case RADIOLOGICAL_1: {
                byte[] r = new byte[20];
                putInt(r, 0, doseRateRaw);
                putInt(r, 4, doseRaw);
                answers.add(r);
                break;
            }
            case RADIOLOGICAL_2: {
                byte[] r = new byte[15];
                putDate(r, 4, now());
                putShort(r, 10, hourlyRecords.isEmpty() ? 0 : STATUS_MORE_RECORDS);
                putShort(r, 12, battery);
                answers.add(r);
                break;
            }
            case RADIOLOGICAL_CUMULATIVE: {
                byte[] r = new byte[15];
                putInt(r, 0, doseRateRaw);
                putInt(r, 4, doseRaw);
                putDate(r, 8, now());
                answers.add(r);
                break;
            }
            case RESULTS:
                if (in[1] != RESULTS_FIRST && in.length >= 6) {
                    // AckAndNext: the records up to the given sequence number are taken.
                    int acked = (in[2] & 0xff) | (in[3] & 0xff) << 8 | (in[4] & 0xff) << 16 | (in[5] & 0xff) << 24;
                    hourlyRecords.removeIf(r -> sequence(r) <= acked);
                }
                if (!hourlyRecords.isEmpty()) {
                    byte[] r = hourlyRecords.get(0);
                    answers.add(java.util.Arrays.copyOfRange(r, 0, 20));
                    answers.add(java.util.Arrays.copyOfRange(r, 20, r.length));
                }
                break;
            default:
                break;
        }
    }

    private static Calendar now() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(System.currentTimeMillis());
        return c;
    }

    private static int sequence(byte[] r) {
        return (r[2] & 0xff) | (r[3] & 0xff) << 8 | (r[4] & 0xff) << 16 | (r[5] & 0xff) << 24;
    }

    private static BluetoothGattCharacteristic text(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private static byte[] date(Calendar c) {
        byte[] d = new byte[6];
        putDate(d, 0, c);
        return d;
    }

    private static void putDate(byte[] b, int at, Calendar c) {
        b[at] = (byte) c.get(Calendar.DAY_OF_MONTH);
        b[at + 1] = (byte) (c.get(Calendar.MONTH) + 1);
        b[at + 2] = (byte) (c.get(Calendar.YEAR) - 2000);
        b[at + 3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        b[at + 4] = (byte) c.get(Calendar.MINUTE);
        b[at + 5] = (byte) c.get(Calendar.SECOND);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}

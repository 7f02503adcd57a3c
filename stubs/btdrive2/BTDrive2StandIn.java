/*
 * A plain stand-in for the BTDrive2 controller, a device that can't be had here. It lives on
 * Robolectric's Bluetooth shadows: it advertises its name and service to the running scans, accepts
 * the GATT link (or refuses it), offers the notify characteristic 569a2000-... and the write
 * characteristic 569a2001-..., reads every frame written and answers it in the controller's frame
 * (02 | address | cmd | length high, low | status 00 | data | bcc | 03), sent as notifications of
 * at most 20 bytes. Every answer is computed from the request and the state below; the screen
 * picture is given by the caller and encoded as PNG here, served in pages.
 */
package btdrive2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BTDrive2StandIn {
    public static final String NAME = "BTDrive2";
    public static final UUID SERVICE = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID READ = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID WRITE = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_SIZE = 20;
    private static final int CONNECTION_INTERVAL_MS = 8;
    private static final byte[] ADDRESS = {0x00, 0x01};
    /** Analog channels that take one byte; the others take two, high first. */
    private static final int TEMP_OLIO = 5, TEMP_AMB = 7;

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;

    /** The three lines of the flash info reply. */
    public String softwareVersion = "", serialNumber = "", deviceName = NAME;
    public int machineType;
    /** Analog channel number (0 to 11) to value; the reply's mask names the channels set here. */
    public final SortedMap<Integer, Integer> analogChannels = new TreeMap<>();
    /** Mot1, Mot2, EV1 to EV6, Vin, rpm Mot1, rpm Mot2, as the power reply carries them. */
    public final int[] powerValues = new int[11];
    public int inputLevel;
    /** When set, the next links are refused. */
    public boolean refuseLink;
    /** When set, every frame written is first sent back as it came, as some radio modules do. */
    public boolean echo;
    public int pageSize = 200;
    /** Whether the phone has turned notifications on. */
    public volatile boolean notifying;

    private int pwm1, pwm2, outputLevel;
    private Bitmap screen, sent;
    private byte[] transfer = new byte[0];
    private int left, top, width, height;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "BTDrive2 radio");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public BTDrive2StandIn(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Sets the picture the controller's screen shows now. */
    public synchronized void setScreen(Bitmap picture) {
        screen = picture.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Sends one advertisement to each running scan whose filters it passes. */
    public void advertise() {
        ByteBuffer advert = ByteBuffer.allocate(31);
        advert.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        advert.put(ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array());
        advert.put((byte) (NAME.length() + 1)).put((byte) 0x09).put(NAME.getBytes(StandardCharsets.US_ASCII));
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (passes) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        if (refuseLink) {
            // The refusal comes over the air, after connectGatt has returned
            radio.execute(() -> {
                SystemClock.sleep(CONNECTION_INTERVAL_MS);
                shadow.getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            });
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(c.getUuid())) {
                    receive(frame);
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** Reads one request frame (02 | cmd | length | status | data | bcc | 03) and answers it. */
    private synchronized void receive(byte[] frame) {
        if (echo) {
            send(frame);
        }
        if (frame.length < 7 || frame[0] != 0x02 || frame[frame.length - 1] != 0x03) {
            return;
        }
        byte cmd = frame[1];
        int length = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        if (frame.length != length + 7) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 5, 5 + length);
        if (frame[5 + length] != bcc(cmd, data)) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        switch (cmd & 0xFF) {
            case 0x11:
                reply(cmd, (softwareVersion + "\n" + serialNumber + "\n" + deviceName + "\n").getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x8B:
                reply(cmd, new byte[]{(byte) machineType});
                break;
            case 0xA8:
                reply(cmd, analog());
                break;
            case 0xA4:
                ByteBuffer power = ByteBuffer.allocate(24);
                for (int value : powerValues) {
                    power.putShort((short) value);
                }
                reply(cmd, power.put((byte) pwm1).put((byte) pwm2).array());
                break;
            case 0xA9:
                reply(cmd, ByteBuffer.allocate(12).putInt(inputLevel).putInt(outputLevel).putInt(outputLevel).array());
                break;
            case 0xB5:
                if (length == 3 && data[0] == 0x4B) {
                    pwm1 = data[1] & 0xFF;
                    pwm2 = data[2] & 0xFF;
                } else if (length == 8) {
                    int mask = in.getInt();
                    outputLevel = (outputLevel & ~mask) | (in.getInt() & mask);
                }
                reply(cmd, new byte[0]);
                break;
            case 0x2A:
                if (length == 3) {
                    reply(cmd, display(data[0], in.getShort(1) & 0xFFFF));
                }
                break;
        }
    }

    private byte[] analog() {
        long mask = 0;
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Integer> channel : analogChannels.entrySet()) {
            mask |= 1L << channel.getKey();
            if (channel.getKey() != TEMP_OLIO && channel.getKey() != TEMP_AMB) {
                values.write(channel.getValue() >> 8);
            }
            values.write(channel.getValue());
        }
        return ByteBuffer.allocate(8 + values.size()).putLong(mask).put(values.toByteArray()).array();
    }

    /**
     * Flags: 1 geometry, 2 data, 4 only if changed, 16 only the changed part. At position 0 the
     * transfer is made anew from the screen; later positions page through it.
     */
    private byte[] display(byte flags, int position) {
        if (position == 0) {
            prepareTransfer((flags & 4) != 0, (flags & 16) != 0);
        }
        ByteBuffer out = ByteBuffer.allocate(1 + 14 + 5 + pageSize).put(flags);
        if ((flags & 1) != 0) {
            out.putShort((short) screen.getHeight()).putShort((short) screen.getWidth()).put((byte) 1).put((byte) 1)
                    .putShort((short) left).putShort((short) top).putShort((short) height).putShort((short) width);
        }
        if ((flags & 2) != 0) {
            int end = Math.min(transfer.length, position + pageSize);
            out.put((byte) 0).putShort((short) position).putShort((short) (end < transfer.length ? end : 0));
            out.put(transfer, position, Math.max(0, end - position));
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private void prepareTransfer(boolean onlyIfChanged, boolean onlyDifference) {
        int w = screen.getWidth(), h = screen.getHeight();
        left = 0;
        top = 0;
        width = w;
        height = h;
        if (onlyIfChanged && sent != null && sent.getWidth() == w && sent.getHeight() == h) {
            // Bounding box of the changed pixels
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (screen.getPixel(x, y) != sent.getPixel(x, y)) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            if (maxX < 0) {
                transfer = new byte[0];
                width = 0;
                height = 0;
                return;
            }
            if (onlyDifference) {
                left = minX;
                top = minY;
                width = maxX - minX + 1;
                height = maxY - minY + 1;
            }
        }
        transfer = png(Bitmap.createBitmap(screen, left, top, width, height));
        sent = screen;
    }

    /** Encodes the picture as an 8 bit RGBA PNG, its rows unfiltered and deflated. */
    private static byte[] png(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer rows = ByteBuffer.allocate(h * (1 + 4 * w));
        for (int y = 0; y < h; y++) {
            rows.put((byte) 0);
            for (int x = 0; x < w; x++) {
                int argb = pixels[y * w + x];
                rows.putInt(argb << 8 | argb >>> 24);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
            deflater.write(rows.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        png.write(name, 0, 4);
        png.write(data, 0, data.length);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private void reply(byte cmd, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(ADDRESS, 0, 2);
        frame.write(cmd);
        frame.write(data.length >> 8);
        frame.write(data.length);
        frame.write(0x00);
        frame.write(data, 0, data.length);
        frame.write(bcc(cmd, data));
        frame.write(0x03);
        send(frame.toByteArray());
    }

    private static byte bcc(byte cmd, byte[] data) {
        int sum = cmd + (data.length >> 8) + data.length;
        for (byte b : data) {
            sum += b;
        }
        return (byte) sum;
    }

    /** Notifies the bytes in slices of at most 20, one a connection interval, from the radio's thread. */
    private void send(byte[] bytes) {
        radio.execute(() -> {
            for (int from = 0; from < bytes.length; from += NOTIFICATION_SIZE) {
                SystemClock.sleep(CONNECTION_INTERVAL_MS);
                byte[] slice = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + NOTIFICATION_SIZE));
                notifyCharacteristic.setValue(slice);
                app.onCharacteristicChanged(gatt, notifyCharacteristic, slice);
            }
        });
    }
}

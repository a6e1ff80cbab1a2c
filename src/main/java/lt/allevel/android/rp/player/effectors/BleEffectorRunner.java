package lt.allevel.android.rp.player.effectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;

import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.BleEffector;

/**
 * Class to run BLE effectors.
 */
public class BleEffectorRunner extends BluetoothGattCallback {

  private static final String TAG = "BleEffectorRunner";

  /**
   * A run follows this order: connect, MTU exchange, service discovery, write request length,
   * write request, read response length, read response. Callbacks pick the next step by
   * characteristic UUID; state records progress and is checked on disconnect.
   */
  protected State state = State.NONE;

  protected final BluetoothManager btManager;

  protected final BleEffector ef;

  protected final PlaybackService service;

  /**
   * Null when no config exists for the effector type; send() then fails before connecting.
   */
  protected final BleGattConfig efConfig;

  protected BluetoothAdapter btAdapter;

  protected BluetoothDevice btDevice;

  protected BluetoothGatt btGatt;

  protected byte[] requestMessage;

  /**
   * Completed once, by success() or fail(), which then clear it so later calls complete nothing.
   * Each send() replaces it.
   */
  protected CompletableFuture<Boolean> future;

  /**
   * Constructor.
   *
   * @param service   Player service
   * @param btManager BLE manager
   * @param ef        Effector definition
   */
  public BleEffectorRunner(PlaybackService service, BluetoothManager btManager, BleEffector ef) {
    this.btManager = btManager;
    this.ef = ef;
    this.service = service;
    this.efConfig = BleGattConfigManager.getConfig(ef.getType());
  }

  /**
   * Send connect request to device.
   *
   * @return Completable future.
   */
  public CompletableFuture<Boolean> send() {
    // prepare future to complete this task
    this.future = new CompletableFuture<>();

    // check if we support BLE devices
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // getRemoteLeDevice, the int-returning writeCharacteristic and the value-carrying read
      // callback are API 33 methods.
      Log.e(TAG, "No BLE support on Android < 33");
      // The caller receives an already completed future holding false.
      fail();
      return future;
    }

    // check if we have config for the type of activator
    if (efConfig == null) {
      Log.e(TAG, "No config found for " + ef.getType());
      fail();
      return future;
    }

    // connect another GATT client
    this.btAdapter = btManager.getAdapter();
    Log.i(TAG, "GATT: connecting to device " + ef.getBleAddress());
    this.btDevice = btAdapter.getRemoteLeDevice(ef.getBleAddress(), BluetoothDevice.ADDRESS_TYPE_PUBLIC);
    // autoConnect false makes a direct connection attempt. This object receives every GATT
    // callback.
    this.btGatt = btDevice.connectGatt(service, false, this);
    this.state = State.CONNECTING;

    return future;
  }

  /**
   * GATT client connection state callback. Starts MTU exchange once connected.
   *
   * @param gatt     GATT client
   * @param status   Status of the operation
   * @param newState New connection state
   */
  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    super.onConnectionStateChange(gatt, status, newState);

    try {

      if (newState == BluetoothProfile.STATE_CONNECTED) {

        if (status == BluetoothGatt.GATT_SUCCESS) {

          Log.i(TAG, "Connected to " + ef.getBleAddress());

          // continue with MTU exchange, so we could have bigger messages
          if (!gatt.requestMtu(500)) {
            Log.e(TAG, "MTU request init failed.");
            fail();
            gatt.disconnect();
            return;
          }
          state = State.MTU_EXCHANGE;

        } else {
          Log.e(TAG, "Connect failed, status: " + status);
          fail();
          gatt.close();
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        Log.i(TAG, "Disconnected from " + ef.getBleAddress() + ", status: " + status);

        // report as error if the operation did not complete yet
        if (state != State.COMPLETED && state != State.ERROR) {
          Log.e(TAG, "Connection lost before op completed (state: " + state + ").");
          fail();
        }

        // Every disconnect closes the client, whether or not the exchange finished.
        gatt.close();
      }
    } catch (Throwable t) {
      Log.e(TAG, "BLE connection state error: " + t.getMessage(), t);
      fail();
    }
  }

  /**
   * Service discovery callback. Starts writing the request length to the TX length characteristic.
   *
   * @param gatt   GATT client
   * @param status Status of the operation
   */
  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    super.onServicesDiscovered(gatt, status);

    try {
      Log.i(TAG, "Service discovery completed: " + status);

      if (status == BluetoothGatt.GATT_SUCCESS) {

        // A missing service yields null here; the getCharacteristic call below then throws into
        // the catch, which fails the run.
        BluetoothGattService service = gatt.getService(efConfig.getServiceUuid());

        Log.i(TAG, "GATT service: " + service);

        // get activation message and its size
        requestMessage = efConfig.getActivationMessage(ef);
        // Four-byte big-endian length prefix. For example, a 300-byte message is announced as 00
        // 00 01 2C.
        ByteBuffer lengthMsg = ByteBuffer.allocate(4);
        lengthMsg.order(ByteOrder.BIG_ENDIAN);
        lengthMsg.putInt(requestMessage.length);
        lengthMsg.flip();
        // BluetoothStatusCodes.SUCCESS only means the write was queued; the next step starts in
        // onCharacteristicWrite.
        int writeStatus = gatt.writeCharacteristic(
                service.getCharacteristic(efConfig.getTxLenRegUuid()),
                lengthMsg.array(),
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        );

        if (writeStatus != BluetoothStatusCodes.SUCCESS) {
          Log.e(TAG, "TX write init failed, errCode: " + writeStatus);
          fail();
          gatt.disconnect();
          return;
        }
        Log.i(TAG, "TX len write started: " + writeStatus);
        state = State.SENDING_TX;

      } else { // error
        Log.e(TAG, "Service discovery failed, errCode: " + status);
        fail();
        gatt.disconnect();
      }
    } catch (Throwable t) {
      Log.e(TAG, "Error initiating write to TX characteristic: " + t.getMessage(), t);
      fail();
      gatt.disconnect();
    }
  }

  /**
   * MTU change event.
   *
   * @param gatt   GATT client
   * @param mtu    MTU size
   * @param status MTU request status
   */
  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    super.onMtuChanged(gatt, mtu, status);
    // A refused MTU is only logged; discovery still runs with whatever MTU is in effect.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      Log.i(TAG, "MTU: " + mtu);
    } else {
      Log.i(TAG, "MTU request failed " + mtu);
    }

    // start service discovery
    try {
      if (!gatt.discoverServices()) {
        Log.e(TAG, "BLE discovery init failed.");
        fail();
        gatt.disconnect();
        return;
      }
      state = State.DISCOVERY;
    } catch (Throwable t) {
      Log.e(TAG, "BLE discovery init error: " + t.getMessage(), t);
      fail();
      gatt.disconnect();
    }
  }

  /**
   * Write callback. Writes the data after the TX length write, reads the response length after the data write.
   *
   * @param gatt           GATT client
   * @param characteristic Characteristic that was written
   * @param status         Status of the operation
   */
  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                    int status) {
    super.onCharacteristicWrite(gatt, characteristic, status);

    try {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(TAG, "GATT write failed, errCode: " + status);
        fail();
        gatt.disconnect();
        return;
      }

      Log.i(TAG, "Characteristic write finished: " + status + " for " + characteristic.getUuid());

      // The written characteristic, not state, picks the next step: the length write leads to the
      // data write, and the data write leads to reading the response length.
      if (characteristic.getUuid().equals(efConfig.getTxLenRegUuid())) { // write data

        Log.i(TAG, "Finished tx length registry write - begin write data");
        try {
          // Blocks the callback thread for 100 ms between the length write and the data write; an
          // interrupt just ends the wait early.
          Thread.sleep(100);
        } catch (InterruptedException ignore) {
          // ignore
        }

        BluetoothGattCharacteristic dataCharacteristic =
                characteristic.getService().getCharacteristic(efConfig.getDataRegUuid());

        Log.i(TAG, "Data characteristic: " + dataCharacteristic);
        Log.i(TAG, "Data length: " + requestMessage.length);
        Log.i(TAG, "Data itself: " + new String(requestMessage));

        // The whole request goes in one write, so its length is bounded by what a single write
        // carries at the negotiated MTU.
        int writeStatus = gatt.writeCharacteristic(
                dataCharacteristic,
                requestMessage,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        );

        if (writeStatus != BluetoothStatusCodes.SUCCESS) {
          Log.e(TAG, "Data write init failed, errCode: " + writeStatus);
          fail();
          gatt.disconnect();
          return;
        }
        state = State.SENDING_DATA;
        Log.i(TAG, "Write started: " + writeStatus);

      } else if (characteristic.getUuid().equals(efConfig.getDataRegUuid())) { //  read response length

        Log.i(TAG, "Data write finished: " + status);
        Log.i(TAG, "Start reading response length");

        BluetoothGattCharacteristic rxLenCharacteristic =
                characteristic.getService().getCharacteristic(efConfig.getRxLenRegUuid());

        Log.i(TAG, "Data characteristic: " + rxLenCharacteristic);

        // true only means the read was queued; the result arrives in onCharacteristicRead.
        boolean readStarted = gatt.readCharacteristic(rxLenCharacteristic);

        if (!readStarted) {
          Log.e(TAG, "RX len read init failed.");
          fail();
          gatt.disconnect();
          return;
        }
        state = State.RECEIVING_RX;
        Log.i(TAG, "Read started: " + readStarted);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Error: " + t.getMessage(), t);
      fail();
      gatt.disconnect();
    }
  }

  /**
   * Read callback - continue with next read if that was correct one.
   *
   * @param gatt           GATT client
   * @param characteristic Characteristic read
   * @param value          Data read
   * @param status         Status of the operation.
   */
  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                   byte[] value, int status) {
    super.onCharacteristicRead(gatt, characteristic, value, status);

    try {
      Log.i(TAG, "Characteristic read finished: " + status + " for " + characteristic.getUuid() + " with length: " + value.length);

      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(TAG, "GATT read failed, errCode: " + status);
        fail();
        gatt.disconnect();
        return;
      }

      if (characteristic.getUuid().equals(efConfig.getRxLenRegUuid())) { // read data

        Log.i(TAG, "Finished rx length read: " + status);
        Log.i(TAG, "Starting reading response data...");

        BluetoothGattCharacteristic dataCharacteristic =
                characteristic.getService().getCharacteristic(efConfig.getDataRegUuid());

        Log.i(TAG, "Data characteristic: " + dataCharacteristic);


        byte[] responseLengthData = value;

        ByteBuffer b = ByteBuffer.wrap(responseLengthData);

        // skip leading bytes so that the last four are read as the length
        var diff = responseLengthData.length - 4;
        // The position moves to diff, so getInt reads the last four bytes; a 6-byte value ending
        // 00 00 01 00 gives 256. Fewer than four bytes makes getInt throw, which fails the run.
        if (diff > 0) {
          b.position(diff);
        }

        b.order(ByteOrder.BIG_ENDIAN);
        Log.i(TAG, "Length data size: " + b.array().length);
        int toRead = b.getInt();

        Log.i(TAG, "Reported data length: " + toRead);
        Log.i(TAG, "Reported data length: " + toRead);

        // Only the sign is checked: a zero or negative length (top bit set) ends the run as
        // failed. The value is not compared with the data read later.
        if (toRead > 0) {

          boolean readStarted = gatt.readCharacteristic(dataCharacteristic);

          if (!readStarted) {
            Log.e(TAG, "Failed init response read.");
            fail();
            gatt.disconnect();
            return;
          }
          state = State.RECEIVING_RESPONSE;
          Log.i(TAG, "Response read started: " + readStarted);
        } else {
          Log.i(TAG, "Empty response.");
          fail();
          gatt.disconnect();
        }
      } else if (characteristic.getUuid().equals(efConfig.getDataRegUuid())) {

        Log.i(TAG, "Response data read finished: " + status);
        Log.i(TAG, "Response actual length: " + value.length);
        Log.i(TAG, "Response itself: " + new String(value));

        // Any successful read of the data characteristic completes with true, whatever its
        // content.
        success();
        gatt.disconnect();
      }
    } catch (Throwable t) {
      Log.e(TAG, "Error: " + t.getMessage(), t);
      fail();
      gatt.disconnect();
    }
  }

  /**
   * Clearing btGatt marks the run finished for cancelOp(); the client itself is closed by the
   * disconnect callback.
   */
  protected void success() {
    this.state = State.COMPLETED;
    if (future != null) {
      future.complete(true);
      future = null;
    }
    this.btGatt = null;
  }

  protected void fail() {
    this.state = State.ERROR;
    if (future != null) {
      future.complete(false);
      future = null;
    }
    this.btGatt = null;
  }

  /**
   * Only acts while a run is in progress. fail() goes first so the disconnect callback sees ERROR
   * and does not report again, and the future completes with false.
   */
  protected void cancelOp() {
    // keep a local reference, fail() clears the field
    BluetoothGatt gatt = this.btGatt;
    if (gatt != null) {
      this.fail();

      try {
        Log.i(TAG, "Cancel connect to " + ef.getBleAddress());
        gatt.disconnect();
      } catch (Throwable t) {
        Log.w(TAG, "Failed to disconnect");
      }

      try {
        gatt.close();
      } catch (Throwable t) {
        Log.w(TAG, "Failed to close GATT client");
      }
    } else {
      Log.i(TAG, "Cannot cancel op - already finished.");
    }
  }

  /**
   * Declared in the order a run moves through; COMPLETED and ERROR are final.
   */
  protected enum State {
    NONE, CONNECTING, MTU_EXCHANGE, DISCOVERY, SENDING_TX, SENDING_DATA, RECEIVING_RX, RECEIVING_RESPONSE, COMPLETED, ERROR
  }
}

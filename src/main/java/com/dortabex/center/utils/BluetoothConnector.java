/*
 * Opens an RFCOMM connection to a Bluetooth device with the serial-port-profile UUID, on a new
 * background thread for each connect call. The thread builds an insecure socket. If that throws,
 * it falls back to a reflective createRfcommSocket on channel 1. It then calls tryConnect until a
 * connect succeeds or four attempts have failed. Each attempt first tries to bond an unpaired
 * device and waits five seconds. The socket and flags belong to the thread, and the outer class
 * never reads them.
 */
package com.dortabex.center.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnector
{

    /**
     * Taken when the connector is created, and fetched again in run if it is still null.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public void connect(BluetoothDevice device)
    {
        new ConnectThread(device.getAddress()).start();
    }

    private class ConnectThread extends Thread
    {

        /**
         * Starts at 0 and goes up by one on each failed socket.connect.
         */
        int retryCount;

        BluetoothSocket socket;
        String address = "";
        boolean connecting = false;
        boolean connected = true;

        public ConnectThread(String address)
        {
            this.address = address;
        }

        @Override
        public void run()
        {
            connecting = true;
            // connected starts as true when the thread is built, so it must be cleared here or the
            // retry loop would never run.
            connected = false;

            if (adapter == null)
            {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }

            BluetoothDevice device = adapter.getRemoteDevice(address);

            // An ongoing discovery scan slows RFCOMM connections, so it is cancelled before
            // connecting, and again before each attempt.
            adapter.cancelDiscovery();

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//SPP 串口服务 UUID

            try
            {
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            }
            catch (IOException e)
            {
                LogUtils2.logError("createInsecureRfcommSocketToServiceRecord " + e);
                try
                {
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    m.setAccessible(true);
                    socket = (BluetoothSocket) m.invoke(device, 1);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    LogUtils2.logError("createRfcommSocket " + e1);
                    return;
                }
            }

            // Attempts run with retryCount 0, 1, 2 and 3, giving at most four tries. The loop ends
            // earlier as soon as one connect sets connected.
            while (!connected && retryCount <= 3)
            {
                this.tryConnect(device);
            }
        }

        protected void tryConnect(BluetoothDevice device)
        {
            try
            {
                if (device.getBondState() == BluetoothDevice.BOND_NONE)//没有配对
                {
                    // createBond is reached by reflection. The fixed 5-second sleep gives pairing
                    // time to finish. Errors are only printed, and the connect is attempted
                    // anyway.
                    Method m = BluetoothDevice.class.getMethod("createBond");
                    m.invoke(device);
                    Thread.sleep(5000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            adapter.cancelDiscovery();
            try
            {
                socket.connect();
                connected = true;
            }
            catch (Exception e)
            {
                retryCount++;
                connected = false;
                try
                {
                    // A socket whose connect failed is closed and replaced with a fresh one for
                    // the next attempt. Errors while doing this are ignored.
                    socket.close();
                    socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
                catch (Exception ex)
                {

                }
            }
            finally
            {
                connecting = false;
            }
        }
    }
}

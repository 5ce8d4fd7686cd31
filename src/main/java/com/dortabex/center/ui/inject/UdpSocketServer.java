package com.dortabex.center.ui.inject;

import com.dortabex.center.utils.GameSocketMessages;
import com.dortabex.center.utils.LogUtils2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 通过udp接收注入程序发来的鼠标相关消息
 */

public class UdpSocketServer {
    /**
     * Built at class load, so the first getInstance() starts the receive thread exactly once.
     */
    private static final UdpSocketServer INSTANCE = new UdpSocketServer();

    private DatagramSocket socket;

    public static UdpSocketServer getInstance(){
        return INSTANCE;
    }

    private UdpSocketServer(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress address = InetAddress.getLocalHost();
                    // Port 6668 on the local host address; if binding fails the thread logs and
                    // ends without retrying.
                    socket = new DatagramSocket(6668, address);
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    while (true){
                        try {
                            socket.receive(packet);
                            String value = new String(packet.getData(), 0, packet.getLength());
                            LogUtils2.logDebug("UdpSocketServer", "read " + value);
                            // Handles only the mouse and view messages, with the same tests and
                            // order as SocketClient.read().
                            if (value.startsWith("showMouse")) {
                                GameSocketMessages.handleMousePosition(value);
                            }else if (value.contains("closeMouse")) {
                                GameSocketMessages.handleResetInject(value);
                            } else if (value.startsWith("move_mouse")) {
                                GameSocketMessages.handleMouseMove(value);
                            } else if(value.startsWith("virMotion")) {
                                GameSocketMessages.handleViewBackground(value);
                            }
                        } catch (Throwable throwable){
                            // A bad packet is logged and the loop keeps receiving.
                            LogUtils2.logDebug("UdpSocketServer", "read err " + throwable);
                        }
                    }
                } catch (Throwable throwable){
                    LogUtils2.logDebug("UdpSocketServer", "DatagramSocket err " + throwable);
                }finally {
                    if(socket != null){
                        socket.close();
                        socket = null;
                    }
                }
            }
        }).start();
    }

}

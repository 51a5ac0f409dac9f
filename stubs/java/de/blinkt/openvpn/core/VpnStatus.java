package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenVPN engine (a host program that can't be had here): the engine's current
 * state and traffic, told to the listeners added here.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        NOPROCESS, CONNECTING, TCP_CONNECT, WAIT, AUTH, GET_CONFIG, ASSIGN_IP, ADD_ROUTES, CONNECTED, RECONNECTING, EXITING, REVOKED
    }

    public interface StateListener {
        void updateState(ConnectionStatus status);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static volatile String currentState = ConnectionStatus.NOPROCESS.name();

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn, lastOut;

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static boolean isVPNActive() {
        return !(currentState.equals(ConnectionStatus.NOPROCESS.name()) || currentState.equals(ConnectionStatus.EXITING.name())
                || currentState.equals(ConnectionStatus.REVOKED.name()));
    }

    public static void resetCurrentState() {
        currentState = ConnectionStatus.NOPROCESS.name();
    }

    static synchronized void updateState(ConnectionStatus status) {
        currentState = status.name();
        if (status == ConnectionStatus.CONNECTING) {
            lastIn = 0;
            lastOut = 0;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(status);
        }
    }

    static synchronized void updateByteCount(long in, long out) {
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, in - lastIn, out - lastOut);
        }
        lastIn = in;
        lastOut = out;
    }
}

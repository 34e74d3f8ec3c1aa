// Replacement for the OpenVPN library (de.blinkt.openvpn), which no reachable registry serves.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}

/*
 * Connection states of a VPN session, from Unknown through Connected.
 */
package com.ellavo.theonevpn.controller;

public enum VPNConnectStatusEnum {
    Unknown,
    Preparing,
    Disconnecting,
    Disconnected,
    Connecting,
    Connected
}
